/*
 * Named custom event with an optional map of event properties.
 */
package com.pribenia.sdk.core.been

/**
 * 上报自定义事件
 */
class TrackEventInfo {
    var eventName: String? = null
    var eventInfo: Map<String, Any>? = null
}
