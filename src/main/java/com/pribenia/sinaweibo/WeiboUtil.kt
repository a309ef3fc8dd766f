/*
 * Shares an image, with optional text, to the Weibo app through the Weibo SDK. The result goes to
 * a (code, msg) callback: 200 on success, and -1 on any failure or cancel. shareImage wraps the
 * caller's callback in onWBShareFinished and registers this object as a game lifecycle listener so
 * the SDK's result intent reaches onActivityResult. It registers the SDK app once, then builds the
 * message in createShareEvent. Only one callback is held at a time, so a second share started
 * before the first finishes replaces the first caller's callback.
 */
package com.pribenia.sinaweibo

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.entity.MJShareObject
import com.pribenia.sdk.core.util.AppUtil
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.SdkListener
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback

object WeiboUtil : IGameLifecycle {

    private var isInited : Boolean? = false

    private var wbAppKey: String? = null

    var onWBShareFinished: ((code: Int, msg: String) -> Unit)? = null

    private var mWBAPI: IWBAPI? = null

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        // Each outcome fires the pending callback once and then clears it, so a later unrelated
        // activity result finds null and reports nothing.
        mWBAPI?.doResultIntent(data, object: WbShareCallback {
            override fun onComplete() {
                onWBShareFinished?.invoke(200, "分享成功！")
                onWBShareFinished=null
            }

            override fun onError(error: UiError?) {
                onWBShareFinished?.invoke(-1, "分享失败！")
                onWBShareFinished=null
            }

            override fun onCancel() {
                onWBShareFinished?.invoke(-1, "取消分享！")
                onWBShareFinished=null
            }
        })
    }


    fun getAppKey(): String {
        if(wbAppKey == null){
            // The key is looked up from the string resource only while the cached value is null.
            // The !! below expects that lookup to return non-null.
            wbAppKey = ResourceUtil.findStringByName("mj_wb_app_key")
        }
        return wbAppKey!!
    }


    fun isSupportWeiboApp(): Boolean {
        return AppUtil.isAppInstalled("com.sina.weibo")
    }


    fun shareImage(shareObject: MJShareObject, onShareFinished: (code: Int, msg: String) -> Unit) {
        if(!isSupportWeiboApp()){
            onShareFinished.invoke(-1, "分享失败，您没有安装微博！")
            return
        }

        // The wrapper unregisters the lifecycle listener before passing the result on. This object
        // therefore stops receiving activity results after each share ends, including after an
        // init failure.
        onWBShareFinished = {code: Int, msg: String->
            ContextUtil.getApplicationContext().removeGameLifecycleListener(this)
            onShareFinished(code, msg)
        }

        ContextUtil.getApplicationContext().addGameLifecycleListener(this)

        if(isInited == true){
            createShareEvent(shareObject)
        }else{
            // 初始化微博实例
            val wbAppKey = getAppKey()
            val authInfo = AuthInfo(ContextUtil.getApplicationContext(), wbAppKey, "", "")
            mWBAPI = WBAPIFactory.createWBAPI(ContextUtil.getApplicationContext())
            mWBAPI!!.registerApp(ContextUtil.getApplicationContext(), authInfo, object : SdkListener {
                override fun onInitSuccess() {
                    isInited = true
                    createShareEvent(shareObject)
                }

                // isInited stays false here, so the next shareImage call creates a new API
                // instance and tries registration again.
                override fun onInitFailure(e: Exception) {
                    onWBShareFinished?.invoke(-1, "初始化失败！")
                    onWBShareFinished=null
                }
            })
        }
    }


    fun createShareEvent(shareObject: MJShareObject){
        val imgPath = shareObject.imgPath!!
        val weiboMessage = WeiboMultiMessage()
        val imageObject = ImageObject()
        // imgPath must be set on the share object. Its file is decoded into a Bitmap that is
        // passed to the SDK as the image data.
        imageObject.setImageData(BitmapFactory.decodeFile(imgPath))
        weiboMessage.imageObject = imageObject
        // 设置分享的文本（可选）
        val textObject = TextObject()
        val des = shareObject.des
        if (des != null) {
            textObject.text = des
            weiboMessage.textObject = textObject
        }
        // 执行分享
        mWBAPI!!.shareMessage(ContextUtil.getGameActivity(), weiboMessage, true)
    }
}
