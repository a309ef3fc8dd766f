/*
 * Takes a JSON share request from the game and hands it to the WeChat, Weibo or QQ share call,
 * picked by the request's platform code. Each platform's callback goes through sendShareResult,
 * which sends the outcome to Unity as OnShareResult.
 */
package com.dradania.share

import android.content.pm.PackageManager
import com.pribenia.qq.MJQQMgr
import com.pribenia.sdk.core.constant.MJSharePlatform
import com.pribenia.sdk.core.entity.MJShareObject
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.sinaweibo.WeiboUtil
import com.pribenia.wechat.MJWeChatMgr
import com.dradania.util.UnityUtil

/**
 *  分享模块，对外接口
 */
object MJShareMgr {

    /**
     * 第三方分享接口
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun doShare(data: String) {

        val shareObject = GsonUtil.fromJson(data, MJShareObject::class.java)

        // WX and WX_MONENTS share one branch, as do QQ and QZONE, and the whole object is passed
        // on in each case. A platform code that matches no branch shares nothing and sends no
        // OnShareResult.
        when (shareObject.sharePlatform) {
            MJSharePlatform.WX.code, MJSharePlatform.WX_MONENTS.code ->{
                //微信分享
                MJWeChatMgr.shareImage(shareObject,
                    {resultCode, resultMsg ->
                        sendShareResult(resultCode, resultMsg)
                    })
            }
            MJSharePlatform.WEIBO.code ->{
                //微博分享
                WeiboUtil.shareImage(shareObject,
                    {resultCode, resultMsg ->
                        sendShareResult(resultCode, resultMsg)
                    })
            }
            MJSharePlatform.QQ.code, MJSharePlatform.QZONE.code ->{
                //QQ分享
                MJQQMgr.shareImage(shareObject,
                    {resultCode, resultMsg ->
                        sendShareResult(resultCode, resultMsg)
                    })
            }
        }

    }

    /**
     * Wraps every platform's result in the same two-key map of code and msg, so Unity gets one
     * shape no matter which platform shared.
     */
    private fun sendShareResult(code: Int, msg: String) {
        val data = mapOf("code" to code , "msg" to msg)
        // 分享结果回调
        UnityUtil.sendMessageToUnity("OnShareResult", data)
    }

}
