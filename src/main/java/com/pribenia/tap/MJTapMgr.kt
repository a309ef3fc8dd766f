/*
 * Wraps the TapTap SDK for the game: one-time SDK setup, an in-game update with a fallback, login
 * and logout through the shared third-party callbacks, and opening a review page by URL. Each
 * public entry point checks isInited and calls initTap first, so callers need not initialize in
 * any particular order. Login results are reported under the AC_TAPTAP account type, and the
 * access token is passed on as a JSON string.
 */
package com.pribenia.tap

import android.app.Activity
import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.callback.ThirdLogoutCallback
import com.pribenia.sdk.core.constant.MJAcctType
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.MJUpdateGameUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.rep.TapTapRep
import com.taptap.sdk.rep.internal.TapRepResultCallback
import com.taptap.sdk.update.TapTapUpdate
import com.taptap.sdk.update.TapTapUpdateCallback
import kotlin.reflect.typeOf
import kotlinx.serialization.KSerializer
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import org.json.JSONException

object MJTapMgr {
    /**
     * Set to true before TapTapSdk.init runs, so initTap does its work at most once per process
     * even when several entry points call it.
     */
    var isInited: Boolean = false

    @JvmStatic
    fun updateGame(json: String) {
        if (!isInited) {
            initTap()
        }
        // Only cancellation is handled here: when the user declines the TapTap update, the same
        // json argument goes to MJUpdateGameUtil.updateGame, so the update still goes ahead by
        // that route.
        TapTapUpdate.updateGame(ContextUtil.getGameActivity(), object : TapTapUpdateCallback {
            override fun onCancel() {
                MJLog.d("用户取消使用tap更新！")
                MJUpdateGameUtil.updateGame(json)//等用户取消时继续裸更新
            }
        });
    }

    fun initTap() {
        if (isInited) return
        isInited = true
        // The client id and token are read from string resources by name, so each build can supply
        // its own values without code changes.
        val clientId = ResourceUtil.findStringByName("mj_tap_client_id")
        val clientToken = ResourceUtil.findStringByName("mj_tap_client_token")
        // The TapTap SDK logs only when the host's MJLog switch is on.
        val options = TapTapSdkOptions(clientId, clientToken, 0, enableLog = MJLog.IsLogEnable())
        TapTapSdk.init(ContextUtil.getGameActivity(), options)
    }

    @Throws(JSONException::class)
    fun login(activity: Activity, thirdLoginCallback: ThirdLoginCallback) {
        if (!isInited) {
            initTap()
        }
        TapTapLogin.loginWithScopes(
            activity,
            (mutableSetOf("public_profile")).toTypedArray(),
            object : TapTapCallback<TapTapAccount> {
                override fun onSuccess(result: TapTapAccount) {
                    // Serialize the access token to JSON; null when serialization fails
                    val converted: String? = try {
                        val format: StringFormat = TapJson.json
                        // The serializer is looked up from the runtime type in TapJson's
                        // serializers module, so the token is encoded with the same JSON
                        // configuration the SDK itself uses.
                        val serializer: KSerializer<Any?> =
                            format.serializersModule.serializer(typeOf<AccessToken>())
                        format.encodeToString(serializer, result.accessToken)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                    // When encoding failed, a fixed placeholder text takes the token's place, so
                    // the callback's token string is never null; unionId is forwarded in the extra
                    // map under the key unionId.
                    thirdLoginCallback.onSuccess(
                        MJAcctType.AC_TAPTAP.acctType,
                        result.openId,
                        converted ?: "json convert error",
                        result.name, mutableMapOf("unionId" to result.unionId)
                    )


                }

                override fun onCancel() {
                    thirdLoginCallback.onCancel(MJAcctType.AC_TAPTAP.acctType);
                }

                override fun onFail(exception: TapTapException) {
                    // Every SDK failure is reported with code -500 and the exception message, or a
                    // fixed fallback text when the message is null.
                    thirdLoginCallback.onFail(
                        MJAcctType.AC_TAPTAP.acctType,
                        -500,
                        exception.message ?: "未知错误"
                    )
                }
            })
    }


    fun logout(activity: Activity, thirdLogoutCallback: ThirdLogoutCallback) {
        // Errors from setup or from logout are only printed. onSuccess is called afterwards in
        // every case, so the caller always sees the logout as complete.
        try {
            if (!isInited) {
                initTap()
            }
            TapTapLogin.logout()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        thirdLogoutCallback.onSuccess(MJAcctType.AC_TAPTAP.acctType);
    }

    fun openTapRep(url: String) {
        if (!isInited) {
            initTap()
        }
        // Success and failure are only logged together with the URL; nothing is reported back to
        // the caller.
        TapTapRep.open(url, object : TapRepResultCallback {
            override fun onRepSuccess() {
                MJLog.d("openTapRep成功：$url")
            }

            override fun onRepFail(errorCode: Int, errorMessage: String) {
                MJLog.e("openTapRep失败:$url,$errorCode->$errorMessage")
            }

        })
    }
}
