/*
 * Store order info plus the game coins the purchase grants.
 */
package com.pribenia.bilibili.entity

import com.dradania.store.MJPaymentInfoForStore

/**
 * B站支付信息：商店订单信息加上本商品对应的游戏币数量
 */
class MJBilibiliPaymentInfo : MJPaymentInfoForStore() {
    var gameCoins: Int = 0 // 购买后获得的游戏币数量
}
