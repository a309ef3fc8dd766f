// Stand-in for the TapTap SDK 4 logger (not served on Maven Central): only loge, which MJTapMgr
// calls; it prints one line to System.out.
package com.taptap.sdk.kit.internal

object TapLogger {
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        println("TapLogger.loge tag=$tag message=$message throwable=$throwable")
    }
}
