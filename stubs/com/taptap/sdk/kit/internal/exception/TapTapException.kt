// Stand-in for the TapTap SDK 4 exception (not served on Maven Central): an Exception with a
// message, as MJTapMgr reads it.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String? = null) : Exception(message)
