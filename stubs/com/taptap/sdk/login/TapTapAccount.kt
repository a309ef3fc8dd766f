// Stand-in for the TapTap SDK 4 account (not served on Maven Central): only the fields MJTapMgr
// reads. name is non-null because MJTapMgr passes it to ThirdLoginCallback.onSuccess, whose
// nickName is a String.
package com.taptap.sdk.login

data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val accessToken: AccessToken
)
