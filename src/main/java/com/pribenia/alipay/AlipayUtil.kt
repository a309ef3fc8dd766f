/*
 * Runs an Alipay payment through RunnableHandler.runWithCoroutine, then turns the SDK's result map
 * into a status code, a message, a JSON response string and a signature for the caller's callback.
 * It also checks whether an Alipay app is installed on the device.
 */
package com.pribenia.alipay

import com.alipay.sdk.app.PayTask
import com.google.gson.reflect.TypeToken
import com.pribenia.sdk.core.util.AppUtil
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.sdk.core.util.RunnableHandler

object AlipayUtil {
    /**
     * msg:提示详细信息  result:支付交易信息
     */
    fun pay(
        orderInfo: String,
        payCallback: (code: Int, msg: String, result: String, sign: String?) -> Unit
    ) {
        // The block creates a PayTask on the game activity and calls payV2 with the order string,
        // and the map it returns is handed to the callback.
        RunnableHandler.runWithCoroutine<Map<String, String>>(block = {
            val alipay = PayTask(ContextUtil.getGameActivity())
            alipay.payV2(orderInfo, true)
        }, callback = { result ->
            val resultStatus = result["resultStatus"]!!.toInt()
            // 9000 is reported to the caller as 200, every other status is passed through
            val code = if (resultStatus == 9000) 200 else resultStatus
            val alipayResult = result["result"]
            var msg = resultStatus.toString()
            var sign = result["memo"]
            when (code) {
                // msg starts as the status number in text, so a status not listed here, such as
                // 5000, reaches the caller as "5000".
                200 -> {
                    msg = "支付成功"
                }
                4000 -> {
                    msg = "订单处理失败"
                }
                6001 -> {
                    msg = "支付未完成"
                }
                6002 -> {
                    msg = "支付网络连接出错"
                }
                6004 -> {
                    msg = "支付处理结果未知"
                }
                8000 -> {
                    msg = "支付正在处理中"
                }
            }
            var response = ""
            if (!alipayResult.isNullOrEmpty()) {
                // Any parse or cast failure is swallowed, so the caller still gets the status
                // message, an empty response and the memo value as sign.
                try {
                    val type =
                        object : TypeToken<Map<String, Any>>() {}.type
                    val alipayResultMap: Map<String, Any> =
                        GsonUtil.fromJson(alipayResult, type)
                    if (alipayResultMap.containsKey("alipay_trade_app_pay_response")) {
                        val alipayTradeResponse =
                            alipayResultMap["alipay_trade_app_pay_response"]
                        // A sub_msg in the trade response replaces the message chosen from the
                        // status code.
                        if (alipayTradeResponse is Map<*, *> && alipayTradeResponse.containsKey("sub_msg")) {
                            msg = alipayTradeResponse["sub_msg"] as String
                        }
                        // The trade response is serialized back to JSON, and response stays empty
                        // when that key is absent.
                        response = GsonUtil.toJson(alipayTradeResponse!!)
                    }
                    // A top-level sign field replaces the memo value.
                    if (alipayResultMap.containsKey("sign")) {
                        sign = alipayResultMap["sign"] as String
                    }
                } catch (_: Throwable) {
                }
            }
            payCallback(code, msg, response, sign)
        })
    }

    fun isSupportAppPay(): Boolean {
        // Returns true if either of the two Alipay package names is installed.
        return AppUtil.isAppInstalled("com.eg.android.AlipayGphone") || AppUtil.isAppInstalled("hk.alipay.wallet")
    }
}
