/*
 * Lists pay channels with byte ids 1 to 5; typeName differs from the constant name for APPLE and
 * HUAWEI.
 */
package com.pribenia.sdk.core.constant

enum class MJPayChannel(val payCid: Byte, val typeName: String) {
    PAY_CHANNEL_WECHAT(1, "PAY_CHANNEL_WECHAT"),

    PAY_CHANNEL_APPLE(2, "PAY_PLATFORM_APPLE"),

    PAY_CHANNEL_ALIPAY(3, "PAY_CHANNEL_ALIPAY"),

    PAY_CHANNEL_HUAWEI(4, "PAY_PLATFORM_HUAWEI"),

    PAY_CHANNEL_BILIBILI(5, "PAY_CHANNEL_BILIBILI")
}
