/*
 * Links the game's store in Unity to the payment SDKs. onServerSkus keeps the server's version and
 * goods list. onStoreSkus sends that list to Unity, and launchStorePay uses it for the Bilibili
 * coin lookup and for the skVer stamped on each result. launchStorePay dispatches by pay channel
 * and reports through OnStorePayResult from the SDK callback.
 */
package com.dradania.store

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.pribenia.alipay.AlipayUtil
import com.pribenia.bilibili.BilibiliUtil
import com.pribenia.bilibili.entity.MJBilibiliPaymentInfo
import com.pribenia.sdk.core.constant.MJPayChannel
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.wechat.MJWeChatMgr
import com.dradania.util.UnityUtil

/**
 *  商店模块，对外接口
 */
object MJStoreMgr {

    /**
     * Null until onServerSkus runs, and the Bilibili branch dereferences it with !!, so
     * onServerSkus must be called before any Bilibili payment.
     */
    var skuList: List<MJGoods>? = null // 服务器下发的商品信息
    var skVer: Int = 0

    @JvmStatic
    fun onServerSkus(data: String) {
        // Expects the version, the separator -_-, then the goods JSON. For example, "3-_-[...]"
        // sets skVer to 3. Text without the separator fails at parts[1], and anything after a
        // second separator is dropped.
        val parts = data.split("-_-")
        skVer = parts[0].toInt()
        val json = parts[1]
        // The TypeToken keeps the List<MJGoods> element type, which a plain class literal would
        // lose to erasure.
        val type = object : TypeToken<List<MJGoods>>() {}.type
        skuList = GsonUtil.fromJson(json, type)
    }

    fun onStoreSkus() {
        // 各商品信息回调
        UnityUtil.sendMessageToUnity("OnStoreSkus", skuList)
    }

    /**
     * 是否支持App内支付
     */
    @JvmStatic
    fun isSupportAppPay(payCidText: String) : Boolean {
        // The text must parse as a Byte (-128 to 127), or toByte throws. Channels other than
        // Alipay and WeChat return false.
        val payCid = payCidText.toByte()
        if (payCid == MJPayChannel.PAY_CHANNEL_ALIPAY.payCid) {
            return AlipayUtil.isSupportAppPay()
        } else if (payCid == MJPayChannel.PAY_CHANNEL_WECHAT.payCid) {
            return MJWeChatMgr.isWXAppInstalled()
        } else
            return false
    }

    /**
     * 按支付渠道启动商店支付
     */
    @JvmStatic
    fun launchStorePay(json: String) {

        val payInfo = GsonUtil.fromJson(json, MJPaymentInfoForStore::class.java)
        val payCid = payInfo.payCid
        // The result object is built from the same request JSON and stamped with the current
        // skVer. Every channel's callback then fills this one object and sends it.
        val result = GsonUtil.fromJson(json, MJStorePayResult::class.java)
        result.skVer = skVer
        // A payCid matching none of the three channels starts no payment and sends no
        // OnStorePayResult.
        if (payCid == MJPayChannel.PAY_CHANNEL_ALIPAY.payCid) {

            // Alipay needs orderInfo and WeChat needs payload; if that field is null, !! throws
            // before the SDK is called.
            AlipayUtil.pay(payInfo.orderInfo!!,
                { resultCode, resultMsg, purchaseData, purchaseSign ->
                    result.code = resultCode
                    result.msg = resultMsg
                    result.purchaseData = purchaseData
                    result.purchaseSign = purchaseSign
                    // SDK支付宝支付商店结果回调
                    UnityUtil.sendMessageToUnity("OnStorePayResult", result)
                })

        } else if (payCid == MJPayChannel.PAY_CHANNEL_WECHAT.payCid) {

            MJWeChatMgr.pay(payInfo.payload!!,
                { resultCode, resultMsg ->
                    result.code = resultCode
                    result.msg = resultMsg
                    // The WeChat and Bilibili callbacks give no purchase data or signature, so
                    // empty strings are sent instead.
                    result.purchaseData = ""
                    result.purchaseSign = ""
                    // SDK微信支付商店结果回调
                    UnityUtil.sendMessageToUnity("OnStorePayResult", result)
                }
            )
        } else if (payCid == MJPayChannel.PAY_CHANNEL_BILIBILI.payCid) {
            // gameCoins stays 0 when no sku matches. A matching sku with null gameCoins throws.
            var gameCoins = 0
            for (sku in skuList!!) {
                // Kotlin's null-safe equals is used, so a null goodsId matches the first sku whose
                // goodsId is also null.
                if (payInfo.goodsId.equals(sku.goodsId)) {
                    Log.i("DRADANIA", "goodsId = " + payInfo.goodsId + "," + sku.goodsId + ",gameCoins = " + sku.gameCoins)
                    gameCoins = sku.gameCoins!!
                    break
                }
            }
            // Copies every request field into the Bilibili type and adds the gameCoins found
            // above.
            var pi = MJBilibiliPaymentInfo();
            pi.payCid = payInfo.payCid
            pi.goodsId = payInfo.goodsId
            pi.payload = payInfo.payload
            pi.uid = payInfo.uid
            pi.amount = payInfo.amount
            pi.currency = payInfo.currency
            pi.orderId = payInfo.orderId
            pi.skuCode = payInfo.skuCode
            pi.skuName = payInfo.skuName
            pi.orderInfo = payInfo.orderInfo
            pi.gameCoins = gameCoins
            BilibiliUtil.pay(pi,
                { resultCode, resultMsg ->
                    result.code = resultCode
                    result.msg = resultMsg
                    result.purchaseData = ""
                    result.purchaseSign = ""
                    // SDK B站支付商店结果回调
                    UnityUtil.sendMessageToUnity("OnStorePayResult", result)
                }
            )
        }
    }

    @JvmStatic
    fun removeOrder(json: String) {
    }
}
