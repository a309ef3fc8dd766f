/*
 * Passes each string a page sends through mjFun on to UnityUtil.sendMessageToUnity.
 */
package com.dradania.ui.webview

import android.webkit.JavascriptInterface

import com.dradania.util.UnityUtil

class MJUnityWebViewJsApi {

    @JavascriptInterface
    fun mjFun(data: String?) {
        UnityUtil.sendMessageToUnity(data)
    }
}
