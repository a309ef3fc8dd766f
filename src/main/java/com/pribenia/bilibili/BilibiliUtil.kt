/*
 * Wraps the channel's game SDK. Init reads the merchant, app and server ids and the key from
 * string resources, and keeps the SDK instance only after the SDK reports success. Every later
 * call goes through sdk(): while that instance is null, it logs and either answers FAIL_CODE with
 * a not-initialized message or returns silently for calls without a callback. Login stores the
 * account's uid and username, which pay reads and which logout, account deletion or an
 * invalid-account notice clear. Role events and pay read the role stored in CommonDataDepot, and
 * results reach the caller's lambdas as JSON strings from result().
 */
package com.pribenia.bilibili

import android.os.Bundle
import com.bsgamesdk.android.BSGameSdk
import com.bsgamesdk.android.callbacklistener.AccountCallBackListener
import com.bsgamesdk.android.callbacklistener.BSGameSdkError
import com.bsgamesdk.android.callbacklistener.CallbackListener
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener
import com.bsgamesdk.android.callbacklistener.InitCallbackListener
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener
import com.pribenia.bilibili.entity.MJBilibiliPaymentInfo
import com.pribenia.sdk.core.depot.CommonDataDepot
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.ResourceUtil

/**
 * B站渠道 SDK：初始化、登录、登出、注销、支付、退出和角色上报
 *
 * Results are JSON strings {"code": .., "msg": ..}: 200 on success, the SDK's error code
 * otherwise (FAIL_CODE when there is none, e.g. before a successful init).
 */
object BilibiliUtil {

    /**
     * Reported for every success; on failure the SDK's own error codes are passed through
     * unchanged.
     */
    private const val SUCCESS_CODE = 200
    /**
     * Used whenever no SDK error object exists: not initialized, init failure, or a null error in
     * a callback.
     */
    private const val FAIL_CODE = -1

    // Fields of the SDK's login answer that are passed on to Unity.
    private val LOGIN_KEYS = listOf("uid", "username", "nickname", "access_token", "refresh_token", "expire_times")

    /**
     * Null until init's onSuccess and never reset here, so a later failed init leaves an earlier
     * instance in use.
     */
    private var gameSdk: BSGameSdk? = null

    // The signed-in account, kept for pay.
    private var loginUid: String? = null
    /**
     * Sent to pay as the user name, as an empty string when null.
     */
    private var loginUserName: String? = null

    /**
     * Serializes a two-key map so every answer has the same shape, e.g. code 200 with msg 初始化成功.
     */
    private fun result(code: Int, msg: String): String {
        return GsonUtil.toJson(mapOf("code" to code, "msg" to msg))
    }

    /**
     * A null error gives code -1 and an empty message; an error with a null message still keeps
     * its own code.
     */
    private fun errorResult(error: BSGameSdkError?): String {
        return result(error?.errorCode ?: FAIL_CODE, error?.errorMessage ?: "")
    }

    /**
     * Returns the instance, or logs and returns null; each caller decides whether null means
     * returning silently or answering notInit().
     */
    private fun sdk(call: String): BSGameSdk? {
        if (gameSdk == null) {
            MJLog.e("Bilibili SDK not initialized, $call skipped")
        }
        return gameSdk
    }

    private fun notInit(): String {
        return result(FAIL_CODE, "B站SDK未初始化")
    }

    /**
     * Credentials are looked up by resource name, and all of them except the app key are logged.
     * onResult gets the success or failure result from the SDK's init listener, and the exit
     * listener passed here closes the game.
     */
    fun doChannelSDKInit(onResult: (result: String) -> Unit) {
        val merchantId = ResourceUtil.findStringByName("mj_bilibili_merchant_id")
        val appId = ResourceUtil.findStringByName("mj_bilibili_app_id")
        val serverId = ResourceUtil.findStringByName("mj_bilibili_server_id")
        val appKey = ResourceUtil.findStringByName("mj_bilibili_app_key")
        MJLog.d("Bilibili init merchantId = $merchantId, appId = $appId, serverId = $serverId")
        // The SDK's first argument is the MJ log switch.
        BSGameSdk.initialize(MJLog.IsLogEnable(), ContextUtil.gameActivity, merchantId, appId, serverId, appKey,
            object : InitCallbackListener {
                override fun onSuccess() {
                    MJLog.d("Bilibili init success")
                    // The instance is taken only here; until this runs, every other call in this
                    // object fails through sdk().
                    gameSdk = BSGameSdk.getInstance()
                    onResult(result(SUCCESS_CODE, "初始化成功"))
                }

                override fun onFailed() {
                    MJLog.e("Bilibili init failed")
                    onResult(result(FAIL_CODE, "初始化失败"))
                }
            },
            object : ExitCallbackListener {
                override fun onExit() {
                    MJLog.d("Bilibili exit from init")
                    // An exit reported through the init listener ends the game the same way as
                    // onExitGame's dialog.
                    ContextUtil.exitGame()
                }
            })
    }

    /**
     * The SDK reports an account that became invalid (switched or signed out in the SDK's own UI);
     * Unity treats it as a logout.
     */
    fun setAccountListener(onResult: (result: String) -> Unit) {
        // Without init no listener is registered and the caller gets no answer at all, unlike
        // login, logout and pay.
        val sdk = sdk("setAccountListener") ?: return
        sdk.setAccountListener(object : AccountCallBackListener {
            override fun onAccountInvalid() {
                MJLog.d("Bilibili account invalid")
                // Clearing the stored account makes a following pay fall back to the payment
                // info's uid.
                loginUid = null
                loginUserName = null
                onResult(result(SUCCESS_CODE, "账号已失效"))
            }
        })
    }

    /**
     * uid is "" on failure. params carries code and msg, and on success the account's fields.
     */
    fun onLoginSdk(onResult: (uid: String, params: String) -> Unit) {
        // The not-initialized answer still reaches the caller, with an empty uid.
        val sdk = sdk("login") ?: return onResult("", notInit())
        sdk.login(object : CallbackListener {
            override fun onSuccess(bundle: Bundle?) {
                val data = mutableMapOf<String, Any?>("code" to SUCCESS_CODE, "msg" to "登录成功")
                // Only listed keys that the bundle holds as strings are copied, so a missing key
                // is absent from the JSON rather than null.
                for (key in LOGIN_KEYS) {
                    bundle?.getString(key)?.let { data[key] = it }
                }
                // Assigned even when null, so a login whose bundle lacks uid also clears the
                // previous uid.
                loginUid = bundle?.getString("uid")
                loginUserName = bundle?.getString("username")
                MJLog.d("Bilibili login success uid = $loginUid")
                // A missing uid becomes "", the same value the failure paths send.
                onResult(loginUid ?: "", GsonUtil.toJson(data))
            }

            override fun onFailed(error: BSGameSdkError?) {
                MJLog.e("Bilibili login failed: $error")
                onResult("", errorResult(error))
            }

            override fun onError(error: BSGameSdkError?) {
                MJLog.e("Bilibili login error: $error")
                onResult("", errorResult(error))
            }
        })
    }

    fun onLogout(onResult: (result: String) -> Unit) {
        val sdk = sdk("logout") ?: return onResult(notInit())
        sdk.logout(accountCallback("logout", "登出成功", onResult))
    }

    fun onCloseAccountWithUserInfo(onResult: (result: String) -> Unit) {
        val sdk = sdk("closeAccountWithUserInfo") ?: return onResult(notInit())
        sdk.closeAccountWithUserInfo(accountCallback("closeAccount", "注销成功", onResult))
    }

    // Logout and account deletion both end the session on success.
    private fun accountCallback(call: String, successMsg: String, onResult: (result: String) -> Unit): CallbackListener {
        return object : CallbackListener {
            override fun onSuccess(bundle: Bundle?) {
                MJLog.d("Bilibili $call success")
                loginUid = null
                loginUserName = null
                onResult(result(SUCCESS_CODE, successMsg))
            }

            override fun onFailed(error: BSGameSdkError?) {
                MJLog.e("Bilibili $call failed: $error")
                onResult(errorResult(error))
            }

            override fun onError(error: BSGameSdkError?) {
                MJLog.e("Bilibili $call error: $error")
                onResult(errorResult(error))
            }
        }
    }

    /**
     * The SDK shows its exit dialog; when the player confirms, the game exits.
     */
    fun onExitGame() {
        // Without init no dialog is shown and the game does not exit through here.
        val sdk = sdk("exit") ?: return
        sdk.exit(object : ExitCallbackListener {
            override fun onExit() {
                MJLog.d("Bilibili exit")
                ContextUtil.exitGame()
            }
        })
    }

    fun onCreateRole() {
        reportRole("createRole")
    }

    fun onRoleLogin() {
        reportRole("roleLogin")
    }

    fun onRoleOnline() {
        reportRole("roleOnline")
    }

    fun onRoleOffline() {
        reportRole("roleOffline")
    }

    /**
     * Reports the stored role. The SDK has role calls only for creation (createRole) and entering
     * a server (notifyZone), and neither carries the level, so the level is only logged and going
     * offline is only logged.
     */
    private fun reportRole(event: String) {
        // The role is whatever was last stored in the shared depot.
        val role = CommonDataDepot.roleInfo
        if (role == null) {
            MJLog.e("Bilibili $event: no role stored, skipped")
            return
        }
        // The role check runs first, so a missing role is logged even when the SDK is not
        // initialized.
        val sdk = sdk(event) ?: return
        MJLog.d("Bilibili $event serverId = ${role.serverId}, serverName = ${role.serverName}, roleId = ${role.roleId}, roleName = ${role.roleName}, roleLevel = ${role.roleLevel}")
        // Events other than createRole, roleLogin and roleOnline match no branch and stop after
        // the log line; roleOffline is one of them.
        when (event) {
            "createRole" -> sdk.createRole(role.roleName, role.roleId)
            "roleLogin", "roleOnline" -> sdk.notifyZone(role.serverId, role.serverName, role.roleId, role.roleName)
        }
    }

    /**
     * 支付：金额单位为分。notify_url and order_sign come from the order's payload when the server
     * sends them.
     */
    fun pay(pi: MJBilibiliPaymentInfo, onResult: (resultCode: Int, resultMsg: String) -> Unit) {
        // Answers code -1 through the two-argument callback, not as the JSON string the other
        // calls send.
        val sdk = sdk("pay") ?: return onResult(FAIL_CODE, "B站SDK未初始化")
        val role = CommonDataDepot.roleInfo
        // The login uid wins over the payment info's uid; a null or non-numeric value becomes 0,
        // e.g. "u1" gives 0L while "12345" gives 12345L.
        val uid = (loginUid ?: pi.uid)?.toLongOrNull() ?: 0L
        // Product name, else goods id, else empty; the same text is passed to the SDK twice.
        val subject = pi.skuName ?: pi.goodsId ?: ""
        // A payload value is turned into text with toString(); a missing key or payload gives an
        // empty string.
        val notifyUrl = pi.payload?.get("notify_url")?.toString() ?: ""
        val orderSign = pi.payload?.get("order_sign")?.toString() ?: ""
        MJLog.d("Bilibili pay orderId = ${pi.orderId}, amount = ${pi.amount}, gameCoins = ${pi.gameCoins}, uid = $uid")
        // Role name and server id are empty when no role is stored; the amount is passed exactly
        // as the payment info holds it.
        sdk.pay(uid, loginUserName ?: "", role?.roleName ?: "", role?.serverId ?: "", pi.amount, pi.gameCoins,
            pi.orderId ?: "", subject, subject, "", notifyUrl, orderSign,
            object : OrderCallbackListener {
                override fun onSuccess(out_trade_no: String?, bs_trade_no: String?) {
                    MJLog.d("Bilibili pay success $out_trade_no, $bs_trade_no")
                    onResult(SUCCESS_CODE, "支付成功")
                }

                override fun onFailed(out_trade_no: String?, error: BSGameSdkError?) {
                    MJLog.e("Bilibili pay failed $out_trade_no: $error")
                    // A failure with an SDK error passes its code; without one, -1 and an empty
                    // message.
                    onResult(error?.errorCode ?: FAIL_CODE, error?.errorMessage ?: "")
                }

                override fun onError(out_trade_no: String?, error: BSGameSdkError?) {
                    MJLog.e("Bilibili pay error $out_trade_no: $error")
                    onResult(error?.errorCode ?: FAIL_CODE, error?.errorMessage ?: "")
                }
            })
    }
}
