/*
 * Plain mutable holder of app, device and install descriptors, open for subclassing; its lateinit
 * strings throw if read before they are set.
 */
package com.pribenia.sdk.core.been

/**
 * 游戏基本信息结构
 */
open class AppInfo {
    var cid = 0
    var cid2 = 0
    var gid = 0
    lateinit var lang: String
    lateinit var region: String
    var aid: String? = null
    var adid: String? = null
    var did: String? = null
    var ver = 0
    lateinit var verName: String
    /**
     * Fixed at 1 and read-only, unlike every other field.
     */
    val os = 1
    lateinit var osVer: String
    var screenX = 0
    var screenY = 0
    var dpi = 0
    lateinit var model: String
    lateinit var mfr: String
    lateinit var pkg: String
    lateinit var iid: String
    var tid: String? = null
    var adName: String? = null
    lateinit var network: String
    lateinit var sdkVer: String
}
