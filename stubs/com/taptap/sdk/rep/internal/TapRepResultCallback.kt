// Stand-in for the TapTap SDK 4 review-page callback (not served on Maven Central): the two
// answers MJTapMgr overrides.
package com.taptap.sdk.rep.internal

interface TapRepResultCallback {
    fun onRepSuccess()

    fun onRepFail(errorCode: Int, errorMessage: String)
}
