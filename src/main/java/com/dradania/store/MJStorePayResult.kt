/*
 * Holds a store payment's outcome: status code, message, product-list version and signed purchase
 * data.
 */
package com.dradania.store

/**
 * 商店支付结果，由支付请求的json解析，带回请求各字段
 */
class MJStorePayResult : MJPaymentInfoForStore() {
    var skVer: Int = 0 // 服务器商品列表版本
    var code: Int = 0 // 200 成功
    var msg: String? = null
    var purchaseData: String? = null
    var purchaseSign: String? = null
}
