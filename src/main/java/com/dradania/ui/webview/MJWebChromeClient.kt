/*
 * Routes the page's full-screen custom views into the container held weakly by MJUnityWebView and
 * answers page file inputs with a system chooser. A custom view is added after the container's
 * first child, which is hidden until the view is removed again. For files, the page callback is
 * stored, a lifecycle listener is registered and the picker is launched with a fixed request code;
 * the listener unregisters itself on that result and answers the callback with one URI or null.
 */
package com.dradania.ui.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.util.ContextUtil
import com.dradania.ui.MJUnityWebView

class MJWebChromeClient : WebChromeClient() {


    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        super.onShowCustomView(view, callback)
        if (MJUnityWebView.webViewContainerWF != null && MJUnityWebView.webViewContainerWF!!.get() != null) {
            MJUnityWebView.webViewContainerWF!!.get()!!.addView(view)
            MJUnityWebView.webViewContainerWF!!.get()!!.getChildAt(0).visibility = View.GONE
        } else {
            // With no container, the web view is told at once that the custom view is gone.
            callback.onCustomViewHidden()
        }
    }

    override fun onHideCustomView() {
        if (MJUnityWebView.webViewContainerWF != null && MJUnityWebView.webViewContainerWF!!.get() != null) {
            // Relies on the custom view sitting at index 1, where onShowCustomView added it behind
            // the first child.
            MJUnityWebView.webViewContainerWF!!.get()!!.removeViewAt(1)
            MJUnityWebView.webViewContainerWF!!.get()!!.getChildAt(0).visibility = View.VISIBLE
        }
        super.onHideCustomView()
    }

    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Lazy, so the same listener instance is both added and removed.
     */
    private val gameLifecycle: IGameLifecycle by lazy {
        object : IGameLifecycle {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    ContextUtil.getApplicationContext().removeGameLifecycleListener(gameLifecycle)

                    filePathCallback?.let {
                        // A cancelled result or one without an intent yields null; either way the
                        // callback is answered once and then cleared.
                        val result = if (data == null || resultCode != Activity.RESULT_OK) {
                            null
                        } else {
                            data.data
                        }
                        if (result != null) {
                            it.onReceiveValue(arrayOf(result))
                        } else {
                            it.onReceiveValue(null)
                        }
                        filePathCallback = null
                    }
                }
            }
        }
    }

    /**
     * Returning true tells the web view this client will answer filePathCallback; a stored earlier
     * callback is overwritten.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        this.filePathCallback = filePathCallback
        ContextUtil.getApplicationContext().addGameLifecycleListener(gameLifecycle)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        ContextUtil.getGameActivity().startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE)
        return true
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the chooser's result.
         */
        const val FILECHOOSER_RESULTCODE = 10086
    }
}
