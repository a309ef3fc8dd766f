/*
 * Mutable record of an account's game role: server, levels, coins, optional guild fields and
 * creation time. Its five lateinit strings must be assigned before equals, since reading an unset
 * one throws.
 */
package com.pribenia.sdk.core.been

/**
 * 用户帐号绑定的角色信息
 *
 */
class RoleInfo {
    lateinit var uid: String
    lateinit var serverId: String
    lateinit var serverName: String
    lateinit var roleId: String
    lateinit var roleName: String
    var vipLevel = 0
    var roleLevel = 0
    /**
     * Long rather than Int, so counts above Int.MAX_VALUE fit.
     */
    var gameCoins: Long = 0
    var battleStrength: Long? = null
    var guildId: String? = null
    var guildName: String? = null
    /**
     * Nullable guild fields use null for absent; in equals null matches only null.
     */
    var guildLevel: Int? = null
    var guildLeaderUid: String? = null
    var guildLeaderRoleId: String? = null
    var guildLeaderName: String? = null
    var createSecs: Long = 0
    /**
     * Compares every field except createSecs, so roles differing only in creation time are equal.
     * A null argument, or one of another type, returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RoleInfo) return false
        // Short-circuits at the first mismatch, so a later unset lateinit field is never read once
        // an earlier one differs.
        return uid == other.uid &&
                serverId == other.serverId &&
                serverName == other.serverName &&
                roleId == other.roleId &&
                roleName == other.roleName &&
                vipLevel == other.vipLevel &&
                roleLevel == other.roleLevel &&
                gameCoins == other.gameCoins &&
                battleStrength == other.battleStrength &&
                guildId == other.guildId &&
                guildName == other.guildName &&
                guildLevel == other.guildLevel &&
                guildLeaderUid == other.guildLeaderUid &&
                guildLeaderRoleId == other.guildLeaderRoleId &&
                guildLeaderName == other.guildLeaderName
    }
}
