/*
 * Runs WeChat pay, image share and login through MJBaseWXEntryActivity, and watches the game
 * activity's lifecycle to catch flows that never return a result. Each flow stores its result
 * callback on MJBaseWXEntryActivity and registers this object as a lifecycle listener; the
 * callback's wrapper unregisters it when the result comes in. When the game activity resumes, a
 * check is posted for 360 ms later. Unless a pause clears checkCallBackStatus first, that check
 * answers every still-pending callback (pay and share with -1, login with onCancel), clears it and
 * removes the listener.
 */
package com.pribenia.wechat

import android.app.Activity
import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.callback.ThirdLogoutCallback
import com.pribenia.sdk.core.constant.MJAcctType
import com.pribenia.sdk.core.entity.MJShareObject
import com.pribenia.sdk.core.util.AppUtil
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.RunnableHandler
import com.pribenia.wechat.activity.MJBaseWXEntryActivity

object MJWeChatMgr : IGameLifecycle {
    /**
     * True from a resume of the game activity until the delayed check runs or the game activity
     * pauses; the delayed check acts only while it is still true.
     */
    private var checkCallBackStatus = false;
    fun isWXAppInstalled(): Boolean {
        // The app counts as installed when the package com.tencent.mm is present.
        return AppUtil.isAppInstalled("com.tencent.mm")
    }

    fun pay(payload: Map<String, Any>, payCallback: (Int, String) -> Unit) {
        // The wrapper removes this listener before forwarding the result, so later resumes no
        // longer start a timeout check for this flow.
        MJBaseWXEntryActivity.onWXPayFinished = { code, msg ->
            ContextUtil.getApplicationContext().removeGameLifecycleListener(this)
            payCallback.invoke(code, msg)
        }
        // Registered only after the callback is stored, so a resume check can find the callback it
        // has to answer.
        ContextUtil.getApplicationContext().addGameLifecycleListener(this)
        MJBaseWXEntryActivity.pay(payload)
    }

    fun shareImage(shareObject: MJShareObject, onShareFinished: (Int, String) -> Unit) {
        // When the app is missing, the share fails at once with -500 and no listener is
        // registered.
        if (!isWXAppInstalled()) {
            onShareFinished.invoke(-500, "分享失败，您没有安装微信！")
            return
        }
        MJBaseWXEntryActivity.onWXShareFinished = { status, msg ->
            ContextUtil.getApplicationContext()
                .removeGameLifecycleListener(this)
            onShareFinished.invoke(status, msg)
        }
        ContextUtil.getApplicationContext().addGameLifecycleListener(this)
        MJBaseWXEntryActivity.shareImage(shareObject)
    }

    /**
     * Example: the user comes back to the game from WeChat while a pay is pending and no result
     * has arrived. This method sets the flag, and 360 ms later the pay callback receives -1 and is
     * set to null.
     */
    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        if (activity == ContextUtil.getGameActivity()) {
            // Back in the game: if no WeChat result arrives shortly, report the pending callbacks as unanswered
            checkCallBackStatus = true;
            RunnableHandler.postDelayed(Runnable {
                if (checkCallBackStatus) {
                    // Each pending callback is invoked and then set to null, so this check cannot
                    // answer the same callback twice.
                    if (MJBaseWXEntryActivity.onWXPayFinished != null) {
                        MJBaseWXEntryActivity.onWXPayFinished?.invoke(-1, "微信支付没有回调");
                        MJBaseWXEntryActivity.onWXPayFinished = null
                    }
                    if (MJBaseWXEntryActivity.onWXShareFinished != null) {
                        MJBaseWXEntryActivity.onWXShareFinished?.invoke(-1, "微信分享没有回调")
                        MJBaseWXEntryActivity.onWXShareFinished = null
                    }
                    if (MJBaseWXEntryActivity.onThirdLoginCallback != null) {
                        MJBaseWXEntryActivity.onThirdLoginCallback?.onCancel(MJAcctType.AC_WECHAT.acctType);
                        MJBaseWXEntryActivity.onThirdLoginCallback = null;
                    }
                    ContextUtil.getApplicationContext()
                        .removeGameLifecycleListener(this)
                }
                checkCallBackStatus = false
            }, 360L)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // If the game activity pauses within the 360 ms window, the flag is cleared and the posted
        // check does nothing, for example when the game is left again right after resuming.
        if (activity == ContextUtil.getGameActivity()) {
            checkCallBackStatus = false
        }
    }

    fun login(activity: Activity, thirdLoginCallback: ThirdLoginCallback) {
        // When the app is missing, login fails at once with -500; otherwise the listener is
        // registered and the caller's callback is wrapped.
        if (!isWXAppInstalled()) {
            thirdLoginCallback.onFail(
                MJAcctType.AC_WECHAT.acctType,
                -500,
                "您没有安装微信，请使用其他方式登录！"
            )
            return
        }
        ContextUtil.getApplicationContext().addGameLifecycleListener(this)
        // Each outcome removes this listener before passing its arguments on unchanged to the
        // caller's callback.
        MJBaseWXEntryActivity.login(object : ThirdLoginCallback {
            override fun onCancel(acctType: Byte) {
                ContextUtil.getApplicationContext()
                    .removeGameLifecycleListener(this@MJWeChatMgr)
                thirdLoginCallback.onCancel(acctType)
            }

            override fun onFail(acctType: Byte, code: Int, msg: String) {
                ContextUtil.getApplicationContext()
                    .removeGameLifecycleListener(this@MJWeChatMgr)
                thirdLoginCallback.onFail(acctType, code, msg)
            }

            override fun onSuccess(
                acctType: Byte,
                openId: String,
                accessToken: String,
                nickName: String?,
                openIds: Map<String, String>?
            ) {
                ContextUtil.getApplicationContext()
                    .removeGameLifecycleListener(this@MJWeChatMgr)
                thirdLoginCallback.onSuccess(acctType, openId, accessToken, nickName, openIds)
            }
        })
    }

    fun logout(activity: Activity, thirdLogoutCallback: ThirdLogoutCallback) {
        // Errors from logout are only printed; onSuccess with AC_WECHAT follows in every case.
        try {
            MJBaseWXEntryActivity.logout(activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        thirdLogoutCallback.onSuccess(MJAcctType.AC_WECHAT.acctType)
    }
}
