/*
 * Maps share targets to byte codes 0 to 5, with UNKOWN as 0.
 */
package com.pribenia.sdk.core.constant

enum class MJSharePlatform(val code: Byte) {

    UNKOWN(0.toByte()),
    WX(1.toByte()),
    WX_MONENTS(2.toByte()),
    WEIBO(3.toByte()),
    QQ(4.toByte()),
    QZONE(5.toByte())

}
