// Stand-in for the TapTap SDK 4 update callback (not served on Maven Central): only onCancel,
// which MJTapMgr overrides.
package com.taptap.sdk.update

interface TapTapUpdateCallback {
    fun onCancel()
}
