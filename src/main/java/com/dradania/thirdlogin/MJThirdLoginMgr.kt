/*
 * Bridges Unity's third-party login and logout requests to the TapTap, QQ and WeChat managers and
 * reports each outcome back to Unity as a map. Both entry points parse a numeric account-type
 * string and pick a manager by matching it against MJAcctType values. They then hand that manager
 * the current activity and one shared, lazily built callback, which sends every result to
 * "OnThirdLoginResult" or "OnThirdLogoutResult".
 */
package com.dradania.thirdlogin

import com.pribenia.qq.MJQQMgr
import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.callback.ThirdLogoutCallback
import com.pribenia.sdk.core.constant.MJAcctType
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.tap.MJTapMgr
import com.pribenia.wechat.MJWeChatMgr
import com.dradania.util.UnityUtil
import org.json.JSONException

object MJThirdLoginMgr {

    /**
     * Built on first use and shared by all three login managers; the acctType in each message
     * tells Unity which provider answered.
     */
    private val thirdLoginCallback by lazy {
        object: ThirdLoginCallback {
            override fun onSuccess(acctType: Byte, openId: String, accessToken: String, nickName: String?, openIds: Map<String, String>?) {
                val data = mutableMapOf<String, Any?>(
                    "acctType" to acctType,
                    "code" to 200,
                    "msg" to "授权成功！",
                    "openId" to openId,
                    "accessToken" to accessToken,
                    "nickName" to nickName,
                    "openIds" to openIds
                )
                UnityUtil.sendMessageToUnity("OnThirdLoginResult", data)
            }

            override fun onCancel(acctType: Byte) {
                val data = mutableMapOf<String, Any?>(
                    "acctType" to acctType,
                    "code" to -1,
                    "msg" to "您取消授权！",
                )
                UnityUtil.sendMessageToUnity("OnThirdLoginResult", data)
            }

            /**
             * Passes the provider's own code and message through unchanged.
             */
            override fun onFail(acctType: Byte, code: Int, msg: String) {
                val data = mutableMapOf<String, Any?>(
                    "acctType" to acctType,
                    "code" to code,
                    "msg" to msg
                )
                UnityUtil.sendMessageToUnity("OnThirdLoginResult", data)
            }
        }
    }

    /**
     * Only success and cancel are reported for logout; this callback has no failure method.
     */
    private val thirdLogoutCallback by lazy {
        object: ThirdLogoutCallback {
            override fun onSuccess(acctType: Byte) {
                val data = mutableMapOf<String, Any?>(
                    "acctType" to acctType,
                    "code" to 200,
                    "msg" to "登出成功！",
                )
                UnityUtil.sendMessageToUnity("OnThirdLogoutResult", data)
            }

            override fun onCancel(acctType: Byte) {
                val data = mutableMapOf<String, Any?>(
                    "acctType" to acctType,
                    "code" to -1,
                    "msg" to "您取消登出！",
                )
                UnityUtil.sendMessageToUnity("OnThirdLogoutResult", data)
            }
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun onThirdLogin(acctTypeStr: String) {
        // toByte throws NumberFormatException for non-numeric or out-of-range input such as "300",
        // while "2" becomes 2.
        val acctType = acctTypeStr.toByte()
        // An unmatched type hits the empty else branch, so Unity gets no result message.
        when (acctType) {
            MJAcctType.AC_TAPTAP.acctType -> MJTapMgr.login(ContextUtil.getCurrentActivity(), thirdLoginCallback)
            MJAcctType.AC_QQ.acctType -> MJQQMgr.login(ContextUtil.getCurrentActivity(), thirdLoginCallback)
            MJAcctType.AC_WECHAT.acctType -> MJWeChatMgr.login(ContextUtil.getCurrentActivity(), thirdLoginCallback)
            else -> {}
        }
    }

    @JvmStatic
    fun onThirdLogout(acctTypeStr: String) {
        // Parsed and matched the same way as in onThirdLogin.
        val acctType = acctTypeStr.toByte()
        when(acctType) {
            MJAcctType.AC_TAPTAP.acctType -> MJTapMgr.logout(ContextUtil.getCurrentActivity(),thirdLogoutCallback)
            MJAcctType.AC_QQ.acctType -> MJQQMgr.logout(ContextUtil.getCurrentActivity(),thirdLogoutCallback)
            MJAcctType.AC_WECHAT.acctType -> MJWeChatMgr.logout(ContextUtil.getCurrentActivity(),thirdLogoutCallback)
            else -> {}
        }
    }

}
