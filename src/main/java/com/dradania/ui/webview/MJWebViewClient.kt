package com.dradania.ui.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dradania.ui.MJUnityWebView

class MJWebViewClient : WebViewClient() {

    /**
     * Each loaded page gets window.mjFun, which the functions from RegisterNativeFunction wait for.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        MJUnityWebView.InjectMJFun(view)
    }

    /**
     * A page that fails to load is replaced by the page Set404Url gave, unless that page failed.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        val url404 = MJUnityWebView.url_404
        if (request.isForMainFrame && !url404.isNullOrEmpty() && request.url.toString() != url404) {
            view.loadUrl(url404)
        }
    }
}
