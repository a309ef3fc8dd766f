package com.pribenia.sdk.core.been

/**
 * 用户信息类
 */
class UserInfo {
    var uid: String? = null
    var acctType = 1
    var idCard: String? = null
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
        val info = other as UserInfo?
        return idCard == info!!.idCard && acctType == info.acctType && phone == info.phone && firstJoin == info.firstJoin && firstJoinSecs == info.firstJoinSecs && openId == info.openId && authToken == info.authToken && secondToken == info.secondToken && res == info.res && timeSecs == info.timeSecs && sign == info.sign && uid == info.uid
    }


    /**
     * Has no equals override, so UserInfo.equals treats two res values as equal only when they are
     * the same instance.
     */
    class ResInfo {
        var code: Int? = null
        var msg: String? = null
    }
}
