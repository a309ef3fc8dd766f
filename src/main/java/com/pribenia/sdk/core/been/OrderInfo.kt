package com.pribenia.sdk.core.been

class OrderInfo {
    var payCid: Int? = null
    var uid: String? = null
    var skuCode: String? = null
    var skuName: String? = null
    var amount: Int? = null
    var currency: String? = null
    var orderId: String? = null
    var goodsId: String? = null

    /**
     * Equal only when all eight fields match. A null field matches only null. A null argument,
     * or one of another type, gives false. hashCode reads the same eight fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is OrderInfo) return false
        return payCid == other.payCid && uid == other.uid && skuCode == other.skuCode && skuName == other.skuName && amount == other.amount && currency == other.currency && orderId == other.orderId && goodsId == other.goodsId
    }

    override fun hashCode(): Int = java.util.Objects.hash(payCid, uid, skuCode, skuName, amount, currency, orderId, goodsId)
}
