// Stand-in for the TapTap SDK 4 access token (not served on Maven Central): a plain
// serializable value that MJTapMgr encodes with TapJson.
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    val kid: String,
    val tokenType: String,
    val macKey: String,
    val macAlgorithm: String,
    val scopeSet: Set<String>
)
