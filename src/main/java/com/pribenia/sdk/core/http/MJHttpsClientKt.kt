package com.pribenia.sdk.core.http

import java.net.URLEncoder

/**
 * Joins the URL-encoded pairs, so {a=1,b="x&y"} becomes "a=1&b=x%26y" and an empty map becomes "".
 */
fun Map<String, String>.toFormEncodedString(): String {
    return entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
}
