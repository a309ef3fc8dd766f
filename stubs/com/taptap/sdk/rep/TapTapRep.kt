// Stand-in for the TapTap SDK 4 review page (not served on Maven Central): only open, which
// MJTapMgr calls; there is no TapTap client here, so it always answers onRepFail.
package com.taptap.sdk.rep

import com.taptap.sdk.rep.internal.TapRepResultCallback

object TapTapRep {
    fun open(url: String, callback: TapRepResultCallback) {
        println("TapTapRep.open url=$url")
        callback.onRepFail(-1, "no TapTap client installed")
    }
}
