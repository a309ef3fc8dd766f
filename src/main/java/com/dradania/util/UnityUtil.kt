package com.dradania.util

import android.app.Activity
import com.pribenia.sdk.core.util.GsonUtil
import com.unity3d.player.UnityPlayer

/**
 * Every answer to Unity goes to one game object. A String is sent as it is, null as "" and
 * anything else (maps, lists, result objects) as JSON.
 */
object UnityUtil {
    private const val GAME_OBJECT = "MJSDKCallback"

    @JvmStatic
    fun sendMessageToUnity(method: String, data: Any?) {
        val message = when (data) {
            null -> ""
            is String -> data
            else -> GsonUtil.toJson(data)
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message)
    }

    /**
     * The web page's bridge: data is the page's {"name":…,"data":…} JSON, passed on unchanged.
     */
    @JvmStatic
    fun sendMessageToUnity(data: String?) {
        sendMessageToUnity("onWebViewMessage", data)
    }

    @JvmStatic
    fun currentActivity(): Activity? {
        return UnityPlayer.currentActivity
    }
}
