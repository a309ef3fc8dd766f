/*
 * Mutable user account record: identity, tokens, join data, signature and a nested result code and
 * message.
 */
package com.pribenia.sdk.core.been

/**
 * 用户信息类
 */
class UserInfo {
    var uid: String? = null
    var acctType = 1
    var idCard: String? = null
    /**
     * Defaults to 0, not null.
     */
    var phone: Long = 0
    var firstJoin = false
    var firstJoinSecs: Long? = null
    var openId: String? = null
    var authToken: String? = null
    var secondToken: String? = null
    var res: ResInfo? = null
    var timeSecs: Long? = null
    var sign: String? = null
    /**
     * Compares all twelve fields. A null argument, or one of another type, gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UserInfo) return false
        // res is compared with ResInfo's inherited identity equals, so distinct ResInfo objects
        // with the same code and msg make two users unequal.
        return idCard == other.idCard && acctType == other.acctType && phone == other.phone && firstJoin == other.firstJoin && firstJoinSecs == other.firstJoinSecs && openId == other.openId && authToken == other.authToken && secondToken == other.secondToken && res == other.res && timeSecs == other.timeSecs && sign == other.sign && uid == other.uid
    }


    class ResInfo {
        var code: Int? = null
        var msg: String? = null
    }
}
