package com.pribenia.sdk.core.entity

/**
 * 分享内容，sharePlatform 取 MJSharePlatform 的 code
 */
class MJShareObject {
    var sharePlatform: Byte = 0
    var imgPath: String? = null
    var title: String? = null
    var des: String? = null
}
