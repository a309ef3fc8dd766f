// Stand-in for the TapTap SDK 4 update (not served on Maven Central): only updateGame, which
// MJTapMgr calls; there is no TapTap client here, so it always answers onCancel.
package com.taptap.sdk.update

import android.app.Activity

object TapTapUpdate {
    fun updateGame(activity: Activity, callback: TapTapUpdateCallback) {
        println("TapTapUpdate.updateGame")
        callback.onCancel()
    }
}
