package com.pribenia.sdk.core.http

/**
 * Joins the pairs verbatim, so {a=1,b=2} becomes "a=1&b=2" and an empty map becomes "".
 */
fun Map<String, String>.toFormEncodedString(): String {
    return entries.joinToString("&") { "${it.key}=${it.value}" }
}
