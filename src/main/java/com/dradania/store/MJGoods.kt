/*
 * Holds one store item from the server list, with getters that fill in the display price and
 * display currency when the server leaves them empty.
 */
package com.dradania.store

import java.math.BigDecimal
import java.text.DecimalFormat

class MJGoods {
    var goodsId: String? = null
    var skuName: String? = null
    var skuCode: String? = null
    var skuDesc: String? = null
    var skuType: Int = 0
    var amount: Int = 0 //金额，单位：分
    var currency: String? = null
    var displayPrice: String? = null //为空时由 amount 换算得出
    get() {
        if (field.isNullOrEmpty()) {
            val df = DecimalFormat("#,##0.##")
            df.isDecimalSeparatorAlwaysShown  = false
            // Amount is in fen, so it is divided by 100 and formatted with grouping and at most
            // two decimals. For example, 123456 gives "1,234.56" and 500 gives "5".
            val value = BigDecimal(amount).divide(BigDecimal(100.0)).toFloat()
            return df.format(value)
        } else return field
    }

    var displayCurrency: String? = null  //为空时使用 currency
    get() {
        // Falls back to currency, which may itself be null.
        if (field.isNullOrEmpty()) return currency
        else return field
    }

    var gameCoins: Int? = null
    var voucherId: String? = null
}
