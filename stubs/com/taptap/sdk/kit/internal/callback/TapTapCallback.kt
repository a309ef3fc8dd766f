// Stand-in for the TapTap SDK 4 callback (not served on Maven Central): the three answers
// MJTapMgr overrides.
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onCancel()

    fun onFail(exception: TapTapException)
}
