// Stand-in for the TapTap SDK 4 core (not served on Maven Central): only the members MJTapMgr
// calls; init keeps the options and prints them, and talks to no server.
package com.taptap.sdk.core

import android.content.Context

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    val enableLog: Boolean = false
)

object TapTapSdk {
    var options: TapTapSdkOptions? = null
        private set

    fun init(context: Context, options: TapTapSdkOptions) {
        println("TapTapSdk.init clientId=${options.clientId} region=${options.region} enableLog=${options.enableLog}")
        this.options = options
    }
}
