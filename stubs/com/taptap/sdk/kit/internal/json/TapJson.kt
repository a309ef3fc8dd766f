// Stand-in for the TapTap SDK 4 JSON holder (not served on Maven Central): only the Json
// instance MJTapMgr uses to encode an AccessToken.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json: Json = Json { ignoreUnknownKeys = true }
}
