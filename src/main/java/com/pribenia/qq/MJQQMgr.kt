/*
 * Connects the game to the Tencent QQ SDK for QQ login, QQ and Qzone image sharing, and logout,
 * using one shared Tencent instance and one pending callback for each kind of request. Login and
 * share register this object as a game lifecycle listener before handing off to the SDK, because
 * the SDK reports its result as an activity result that arrives in onActivityResult. That method
 * routes the result by request code to the share or login listener, and their result paths
 * unregister the object again. A successful login then resolves the user's nickname, either from a
 * Base64 cache in shared preferences or through an asynchronous user-info request, before calling
 * the login callback.
 */
package com.pribenia.qq

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.callback.ThirdLogoutCallback
import com.pribenia.sdk.core.constant.MJAcctType
import com.pribenia.sdk.core.constant.MJSharePlatform
import com.pribenia.sdk.core.entity.MJShareObject
import com.pribenia.sdk.core.http.MJHttpsClient
import com.pribenia.sdk.core.util.AppUtil
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils
import com.tencent.tauth.DefaultUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

/**
 * QQ 分享、登录管理
 */
object MJQQMgr : IGameLifecycle {

    /**
     * Filled lazily by getAppId from a string resource, then reused by every later call.
     */
    private var qqAppid: String? = null

    /**
     * Pending share result handler; shareImage sets it, and shareListener clears it after the
     * first result so a repeated SDK callback invokes nothing.
     */
    var onQQShareFinished: ((code: Int, msg: String) -> Unit)? = null

    /**
     * Callback of the most recent login call; a newer login replaces it, so results go only to the
     * latest caller.
     */
    private var mThirdLoginCallback: ThirdLoginCallback? = null

    /**
     * Finishes a login by resolving the nickname, then calls the login callback, directly when the
     * cache is used and from inside the HTTP response lambda when a fetch is needed.
     */
    private fun onLoginSuccess(openId: String, access_token: String) {
        val lastLoginTime: Long = SharedPreferencesUtils.getLong("qq_login_time_" + openId)
        var nickName = SharedPreferencesUtils.getString("qq_nick_name_" + openId)
        if (!nickName.isNullOrEmpty()) {
            // Nicknames are stored Base64-encoded; Kotlin's String(ByteArray) decodes as UTF-8,
            // matching toByteArray at the save below.
            nickName = String(
                Base64.decode(
                    nickName, Base64.DEFAULT
                )
            )
        }
        // Seconds, not milliseconds, so the 3600 threshold below is one hour; e.g. a previous
        // login at 1000 and now 4700 gives 3700 and forces a refetch, while now 4000 gives 3000
        // and reuses the cache.
        val currentTime = System.currentTimeMillis() / 1000
        SharedPreferencesUtils.setLong("qq_login_time_" + openId, currentTime)
        // 缓存的昵称在一小时内有效，否则重新拉取用户信息
        if ((nickName.isNullOrEmpty() || currentTime - lastLoginTime >= 3600)) {
            val params = mapOf(
                "access_token" to access_token,
                "oauth_consumer_key" to getAppId(),
                "openid" to openId
            )
            // Asynchronous; onLoginSuccess returns before this lambda runs, and login completion
            // is reported from inside it.
            MJHttpsClient.getAsync(
                "https://graph.qq.inv/user/get_user_info", null, params
            ) { data ->
                var tempNickName: String? = null
                // A missing "nickname" key or malformed JSON throws JSONException, which is
                // swallowed, leaving tempNickName null so the fallback below applies.
                if (!data.isNullOrEmpty()) {
                    try {
                        val jsonObj = JSONObject(data)
                        tempNickName = jsonObj.getString("nickname")
                    } catch (e: JSONException) {
                    }
                }
                // An empty, missing or error response keeps the previously cached nickname, so a
                // failed fetch does not erase it.
                if (tempNickName.isNullOrEmpty()) {
                    tempNickName = nickName
                }
                // Rewrites the cache with the fetched name, or with the old one; when both are
                // empty nothing is written and the callback receives an empty or null nickname.
                if (!tempNickName.isNullOrEmpty()) {
                    SharedPreferencesUtils.setString(
                        "qq_nick_name_" + openId,
                        Base64.encodeToString(
                            tempNickName!!.toByteArray(), Base64.DEFAULT
                        )
                    )
                }
                mThirdLoginCallback?.onSuccess(
                    MJAcctType.AC_QQ.getAcctType(), openId, access_token, tempNickName, null
                )
            }
        } else {
            mThirdLoginCallback?.onSuccess(
                MJAcctType.AC_QQ.getAcctType(), openId, access_token, nickName, null
            )
        }
    }

    /**
     * One listener shared by QQ and Qzone shares; every outcome except onWarning delivers a code
     * through onQQShareFinished: 200 on completion, -500 on error, -1 on cancel.
     */
    private val shareListener: DefaultUiListener by lazy {
        object : DefaultUiListener() {
            override fun onComplete(ret: Any?) {
                onQQShareFinished?.invoke(200, "分享成功！")
                // Cleared after invoking so the handler, which also unregisters the lifecycle
                // listener, runs at most once per share.
                onQQShareFinished = null
            }

            override fun onError(error: UiError?) {
                onQQShareFinished?.invoke(-500, "分享失败！")
                onQQShareFinished = null
            }

            override fun onCancel() {
                onQQShareFinished?.invoke(-1, "取消分享！")
                onQQShareFinished = null
            }

            override fun onWarning(code: Int) {

            }

        }
    }

    /**
     * Interprets the SDK's login result; every path except onWarning unregisters this object
     * first, then reports to mThirdLoginCallback.
     */
    private val loginListener: DefaultUiListener by lazy {
        object : DefaultUiListener() {
            override fun onComplete(ret: Any?) {
                ContextUtil.applicationContext.removeGameLifecycleListener(MJQQMgr)
                if (ret == null) {
                    mThirdLoginCallback?.onFail(
                        MJAcctType.AC_QQ.getAcctType(), -500, "获取QQ授权数据失败"
                    )
                    return
                }
                // An empty JSON object counts as a format failure rather than a missing result.
                val jsonResponse = ret as JSONObject
                if (jsonResponse.length() == 0) {
                    mThirdLoginCallback?.onFail(
                        MJAcctType.AC_QQ.getAcctType(), -500, "QQ授权格式错误"
                    )
                    return
                }
                try {
                    // A non-zero "ret" is passed through as the failure code; a missing "ret"
                    // throws and ends in the catch below with -500.
                    val errorCode = jsonResponse.getInt("ret")
                    if (errorCode == 0) {
                        // When the response carries no token, the token and open id are read from
                        // the Tencent instance instead, which exists only if initTencentInstance
                        // has run.
                        if (jsonResponse.has("access_token")) {
                            val accessToken = jsonResponse.getString("access_token")
                            val openId = jsonResponse.getString("openid")
                            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                                mThirdLoginCallback?.onFail(
                                    MJAcctType.AC_QQ.getAcctType(),
                                    -500,
                                    "QQ登录令牌获取失败"
                                )
                            } else {
                                onLoginSuccess(openId, accessToken)
                            }
                        } else {
                            if (mTencent == null) {
                                mThirdLoginCallback?.onFail(
                                    MJAcctType.AC_QQ.getAcctType(),
                                    -500,
                                    "获取QQ授权数据失败"
                                )
                                return
                            }
                            val accessToken = mTencent?.accessToken
                            val openId = mTencent?.openId
                            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                                mThirdLoginCallback?.onFail(
                                    MJAcctType.AC_QQ.getAcctType(),
                                    -500,
                                    "QQ登录令牌获取失败"
                                )
                            } else {
                                onLoginSuccess(openId!!, accessToken!!)
                            }
                        }
                    } else {
                        //QQ登录失败
                        mThirdLoginCallback?.onFail(
                            MJAcctType.AC_QQ.getAcctType(),
                            errorCode,
                            "QQ登录失败:" + jsonResponse.getInt("ret")
                        )
                    }
                } catch (e: Exception) {
                    // Any JSON read failure inside the block lands here; the exception message
                    // becomes the error text when present.
                    mThirdLoginCallback?.onFail(
                        MJAcctType.AC_QQ.getAcctType(),
                        -500,
                        e.message ?: "QQ登录失败"
                    )
                }
            }

            override fun onError(e: UiError?) {
                ContextUtil.applicationContext.removeGameLifecycleListener(MJQQMgr)
                var errorMsg = "QQ登录失败"
                if (e != null) {
                    // The UiError's message replaces the default text; the code on this path is
                    // always -500.
                    errorMsg = e.errorMessage
                }
                mThirdLoginCallback?.onFail(
                    MJAcctType.AC_QQ.getAcctType(), -500, errorMsg
                )
            }

            override fun onCancel() {
                ContextUtil.applicationContext.removeGameLifecycleListener(MJQQMgr)
                mThirdLoginCallback?.onFail(
                    MJAcctType.AC_QQ.getAcctType(), -1, "您取消了QQ登录授权!"
                )
            }

            override fun onWarning(code: Int) {
            }
        }
    }

    /**
     * Looks up the resource only on the first call; later calls return the cached value.
     */
    fun getAppId(): String {
        if (qqAppid == null) {
            qqAppid = ResourceUtil.findStringByName("mj_qq_app_id")
        }
        return qqAppid!!
    }

    /**
     * True only when the QQ client package is installed; shareImage refuses to share otherwise.
     */
    fun isSupportQQApp(): Boolean {
        return AppUtil.isAppInstalled("com.tencent.mobileqq")
    }

    /**
     * Returns the host app's label from the package manager; used as the appName parameter of a QQ
     * share.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppName(context: Context): String {
        val packageManager: PackageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
        val appName = packageManager.getApplicationLabel(applicationInfo)
        return appName.toString()
    }

    /**
     * Created once by initTencentInstance and kept for login, share and logout; logout makes no
     * SDK call if it was never created.
     */
    private var mTencent: Tencent? = null

    /**
     * Sets the permission flag on every call but builds the instance only once, with the app id
     * and the package's file provider authority.
     */
    private fun initTencentInstance() {
        Tencent.setIsPermissionGranted(true)
        if (mTencent == null) {
            mTencent = Tencent.createInstance(
                getAppId(), ContextUtil.applicationContext,
                ContextUtil.applicationContext.packageName + ".fileprovider"
            )
        }
    }

    /**
     *
     * @param shareObject MJShareObject
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun shareImage(
        shareObject: MJShareObject,
        onShareFinished: ((code: Int, msg: String) -> Unit)
    ) {
        // A missing client reports -500 immediately, without registering the lifecycle listener or
        // calling the SDK.
        if (!isSupportQQApp()) {
            onShareFinished.invoke(-500, "分享失败，您没有安装QQ！")
            return
        }
        // Wraps the caller's handler so that unregistering the lifecycle listener happens together
        // with delivering the result.
        this.onQQShareFinished = { code, msg ->
            ContextUtil.applicationContext.removeGameLifecycleListener(MJQQMgr)
            onShareFinished.invoke(code, msg)
        }
        // Registration must come before the SDK call so the activity result carrying the share
        // outcome reaches onActivityResult.
        ContextUtil.applicationContext.addGameLifecycleListener(MJQQMgr)
        initTencentInstance()
        // The QQ platform shares one local image with QQ-specific fields; any other platform value
        // falls through to a Qzone share with the image in a list.
        if (shareObject.sharePlatform == MJSharePlatform.QQ.code) {
            val params = Bundle()
            params.putString("imageLocalUrl", shareObject.imgPath!!)
            params.putInt("req_type", 5)
            params.putString("title", shareObject.title)
            params.putString("targetUrl", "https://share.example/")
            params.putString("summary", shareObject.des)
            params.putString("appName", getAppName(ContextUtil.applicationContext))
            params.putInt("cflag", 2)
            mTencent!!.shareToQQ(ContextUtil.gameActivity, params, shareListener)
        } else {
            // Qzone takes image paths as a string list and req_type as a string, unlike the
            // integer form used for QQ above.
            val imageUrls: ArrayList<String> = ArrayList()
            imageUrls.add(shareObject.imgPath!!)
            val params = Bundle()
            params.putString("req_type", "5")
            params.putString("title", shareObject.title)
            params.putString("summary", shareObject.des)
            params.putString("targetUrl", "https://share.example/")
            params.putStringArrayList("imageUrl", imageUrls)
            mTencent!!.shareToQzone(ContextUtil.gameActivity, params, shareListener)
        }
    }

    /**
     * Receives activity results only while registered; request codes 10103 and 10104 go to the
     * share listener, 11101 to the login listener, and others are ignored.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        when (requestCode) {
            10103,
            10104 -> {
                Tencent.onActivityResultData(requestCode, resultCode, data, shareListener)
            }
            11101 -> {
                //登录
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener)
            }
        }
    }

    /**
     * Stores the callback and registers the lifecycle listener before starting the SDK login, so
     * the result is routed back through onActivityResult to loginListener.
     */
    fun login(activity: Activity, thirdLoginCallback: ThirdLoginCallback) {
        MJQQMgr.mThirdLoginCallback = thirdLoginCallback
        initTencentInstance()
        ContextUtil.applicationContext.addGameLifecycleListener(MJQQMgr)
        mTencent!!.login(activity, "all", loginListener, true)
    }

    /**
     * SDK logout errors are printed and ignored; success is reported to the callback regardless,
     * and mTencent is kept for later logins.
     */
    fun logout(activity: Activity, thirdLogoutCallback: ThirdLogoutCallback) {
        try {
            mTencent?.logout(activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        thirdLogoutCallback.onSuccess(MJAcctType.AC_QQ.getAcctType())
    }
}
