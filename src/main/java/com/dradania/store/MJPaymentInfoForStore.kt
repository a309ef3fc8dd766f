package com.dradania.store

/**
 * 用于从cp服务器列表获取的各渠道订单信息, json格式
 *
 */
open class MJPaymentInfoForStore {
    /**
     * MJStoreMgr compares this with the MJPayChannel payCid values to choose the payment path.
     */
    var payCid: Byte = 0 // 支付渠道
    var goodsId: String? = null  //支付商品id
    var payload: Map<String, Any>? = null  //微信支付，各字段
    var uid: String? = null  //用户id
    var amount: Int = 0  //金额，单位：分
    var currency: String? = null //货币种类：CNY
    var orderId: String? = null //游戏方订单号
    var skuCode: String? = null
    var skuName: String? = null
    /**
     * Required on the Alipay path.
     */
    var orderInfo: String? = null // 支付串，用于客户端支付
}
