/*
 * Connects the game to the WeChat SDK for login, payment and image sharing, and takes WeChat's
 * answers in an activity. A companion function stores or relies on a static callback, calls
 * createWXAPI to build the shared api and register a refresh receiver on the game activity, and
 * then sends its request. WeChat answers by launching this activity. onCreate or onNewIntent
 * passes the intent to api.handleIntent, which calls back into onResp. onResp turns the response
 * into a code and message, invokes the matching callback, clears it and finishes. Because api and
 * the callbacks are static, onDestroy's reset means the next request must build api again.
 */
package com.pribenia.wechat.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle

import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.constant.MJAcctType
import com.pribenia.sdk.core.constant.MJSharePlatform
import com.pribenia.sdk.core.entity.MJShareObject
import com.pribenia.sdk.core.util.BitmapUtils
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MJFileProvider
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.wechat.receiver.WeChatReceiver
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Open, so an entry activity declared elsewhere can extend it; the instance itself is the handler
 * given to handleIntent.
 */
open class MJBaseWXEntryActivity : Activity(), IWXAPIEventHandler {


    companion object {

        /**
         * Cached after the first lookup, so the resource is read only once per process.
         */
        private var wxAppId: String? = null
        var onThirdLoginCallback: ThirdLoginCallback? = null
        var onWXPayFinished: ((Int, String) -> Unit)? = null
        var onWXShareFinished: ((Int, String) -> Unit)? = null
        var api: IWXAPI? = null
        private var receiverActivity: WeakReference<Activity>? = null
        /**
         * If the string resource named mj_wx_app_id cannot be found and the lookup returns null,
         * the !! throws here.
         */
        fun getAppId(): String {
            if (wxAppId == null) {
                wxAppId = ResourceUtil.findStringByName("mj_wx_app_id")
            }
            return wxAppId!!
        }

        /**
         * Every call replaces api with a new instance built from the current activity and
         * registers the app id again, so each request works with a fresh api.
         */
        fun createWXAPI() {

            api = WXAPIFactory.createWXAPI(ContextUtil.currentActivity, getAppId(), false)
            api?.registerApp(getAppId())

            // One receiver per game activity; later calls only create the api again
            if (receiverActivity?.get() === ContextUtil.getGameActivity()) return
            // Held weakly so this static field does not keep the game activity alive after it is
            // destroyed.
            receiverActivity = WeakReference(ContextUtil.getGameActivity())
            val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            val wechatReceiver = WeChatReceiver()
            // From API 33 a receiver must be flagged; it is exported because the refresh broadcast
            // comes from WeChat's own process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextUtil.getGameActivity().registerReceiver(wechatReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                ContextUtil.getGameActivity().registerReceiver(wechatReceiver, filter)
            }
        }


        /**
         * Every key must be present with a String value, otherwise the cast throws before anything
         * is sent.
         */
        fun pay(payload: Map<String, Any>) {
            createWXAPI()
            val req = PayReq()
            req.appId = payload["appid"] as String
            req.partnerId = payload["partnerid"] as String
            req.prepayId = payload["prepayid"] as String
            req.packageValue = payload["package"] as String
            req.nonceStr = payload["noncestr"] as String
            req.timeStamp = payload["timestamp"] as String
            req.sign = payload["sign"] as String
            // A false result is reported right away and the callback is cleared, so no second
            // report comes from onResp.
            // The SDK answers a PayReq only through sendReq's result; its callback serves shares.
            if (!api!!.sendReq(req)) {
                onWXPayFinished?.invoke(-1, "调用微信支付接口失败！")
                onWXPayFinished = null
            }
        }

        /**
         * Needs api to be set, so it is only called after createWXAPI; the returned string is
         * either a content URI granted to WeChat's package or the raw path.
         */
        private fun uriForWechat(filePath: String): String {
            val sdk = api!!.wxAppSupportAPI
            // Newer WeChat versions on Android 7+ read shared files through a FileProvider URI
            return if (sdk >= 654314752 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MJFileProvider.uriForApp("com.tencent.mm", filePath)
            } else {
                filePath
            }
        }

        /**
         * Builds the tag "img" followed by the millisecond clock, so two shares in the same
         * millisecond get the same tag.
         */
        private fun buildTransaction(type: String): String {

            return type + System.currentTimeMillis()
        }

        fun shareImage(shareObject: MJShareObject) {

            createWXAPI() //初始化实例，确保调用

            // The share object must carry an image path; a null path throws here.
            val filePath = shareObject.imgPath!!
            val sharePlatform = shareObject.sharePlatform
            //初始化一个WXImageObject对象，填写分享的图片路径
            val imgObj = WXImageObject()
            imgObj.imagePath = uriForWechat(filePath)

            //初始化WXMediaMessage对象，填写标题、描述
            val msg = WXMediaMessage()
            msg.mediaObject = imgObj
            msg.title = shareObject.title
            msg.description = shareObject.des
            //设置缩略图
            val bmp = BitmapFactory.decodeFile(filePath)
            // The thumbnail is forced to 180x180 whatever the source's aspect ratio.
            val thumbBitmap = Bitmap.createScaledBitmap(bmp, 180, 180, true)
            // A source already 180x180 comes back as the same bitmap, which is recycled below
            if (thumbBitmap !== bmp) bmp.recycle()
            msg.thumbData = BitmapUtils.toByteArray(thumbBitmap, true)

            //构造一个Req
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("img")
            req.message = msg
            // Only the WX platform code goes to a chat session; any other platform code posts to
            // the Timeline.
            req.scene = if (sharePlatform == MJSharePlatform.WX.code) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline
            // A failed send reports -1 at once and clears the callback, so a later onResp cannot
            // report the same share twice.
            api!!.sendReq(req) { success ->
                if (!success) {
                    onWXShareFinished?.invoke(-1, "调用微信分享接口失败！")
                    onWXShareFinished = null
                }
            }
        }


        /**
         * The callback is stored before sending so that onResp can find it; each request gets a
         * new random state string.
         */
        fun login(thirdLoginCallback: ThirdLoginCallback) {
            onThirdLoginCallback = thirdLoginCallback
            createWXAPI()
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = UUID.randomUUID().toString()
            api!!.sendReq(req)

        }

        fun logout(activity: Activity) {
        }
    }


    /**
     * Handles the intent WeChat launched this activity with; if api is null the intent is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api?.handleIntent(intent, this)
    }

    /**
     * Covers an instance that is reused rather than created again, which would otherwise skip
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        MJLog.d("---------onReq:$req")
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            var code = resp.errCode
            var message = resp.errStr
            // Success is rewritten to 200 with a fixed message; any other error code is passed
            // through unchanged, and a null or empty errStr is given a default text.
            if (code == BaseResp.ErrCode.ERR_OK) {
                message = "分享成功"
                code = 200
            }
            if (message == null || message.isEmpty()) {
                message = "分享失败"
            }
            onWXShareFinished?.invoke(code, message)
            onWXShareFinished = null


        } else if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {

            var code: Int
            var message: String
            // The cast relies on WeChat sending a PayResp for the pay command type.
            val errCode = (resp as PayResp).errCode
            // Maps OK to 200, ERR_COMM to 10001, user cancel to -1 and any other code to 10002,
            // each with its own message.
            when (errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    code = 200
                    message = "支付成功"
                }

                BaseResp.ErrCode.ERR_COMM -> {
                    code = 10001
                    message = "支付发生错误，请稍后再试!"
                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    code = -1
                    message = "您取消了支付!"
                }

                else -> {
                    code = 10002
                    message = "支付发生未知错误，请稍后再试!"
                }
            }
            onWXPayFinished?.invoke(code, message)
            onWXPayFinished = null

        } else if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val sendAuthResp = resp as SendAuth.Resp
            when (sendAuthResp.errCode) {
                // On success the openId, or an empty string if it is null, is passed together with
                // the authorization code that the caller exchanges elsewhere.
                BaseResp.ErrCode.ERR_OK -> {
                    //同意授权
                    onThirdLoginCallback?.onSuccess(
                        MJAcctType.AC_WECHAT.acctType,
                        sendAuthResp.openId?:"",
                        sendAuthResp.code,
                        null,
                        null
                    )

                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> {//取消授权

                    onThirdLoginCallback?.onCancel(MJAcctType.AC_WECHAT.acctType)

                }

                BaseResp.ErrCode.ERR_AUTH_DENIED -> {//拒绝授权

                    onThirdLoginCallback?.onCancel(MJAcctType.AC_WECHAT.acctType) //拒绝授权也属于取消授权

                }

                else -> {
                    val errCode = sendAuthResp.errCode
                    val message = "登录授权发生未知错误，请稍后再试!"

                    onThirdLoginCallback?.onFail(
                        MJAcctType.AC_WECHAT.acctType,
                        errCode,
                        message
                    )


                }
            }
            // Cleared after any auth outcome so a stale login callback cannot fire on a later
            // response.
            onThirdLoginCallback = null

        }

        // Runs for every response type, including ones not handled above, so this activity never
        // stays on screen.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared api, so the next login, pay or share must go through createWXAPI
        // before sending again.
        api = null
    }


}
