/*
 * Lets Unity code open a single full-screen WebView over the current activity, load pages into it,
 * run JavaScript in it, move through its history and close it again, all through static entry
 * points. OpenWebView inflates the layout, configures the view, exposes a MJUnityWebViewJsApi
 * object to pages as mjNativeApi, reports the outcome to Unity and then calls LoadUrl, while
 * CloseWebView tears the same views down. Scripts from RegisterNativeFunction, CallJSFunction,
 * EvalJS and InjectMJFun all pass through evalJSByQueue, which runs them one after another in
 * arrival order using the shared evalJSing flag and two parallel queues. The views and the API
 * object are held only through weak references, so most entry points first check that the view
 * still exists and return quietly when it does not.
 */
package com.dradania.ui

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView

import com.pribenia.sdk.core.ui.SplashView
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.RunnableHandler
import com.dradania.ui.webview.KeyBoardListener
import com.dradania.ui.webview.MJUnityWebViewJsApi
import com.dradania.ui.webview.MJWebChromeClient
import com.dradania.ui.webview.MJWebViewClient
import com.dradania.util.MJEnvInfoUtil
import com.dradania.util.UnityUtil

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.FutureTask

import org.json.JSONException
import org.json.JSONObject

object MJUnityWebView {
    /**
     * Weak references only: the view tree under the decor view owns the views, and CloseWebView
     * clears and nulls these fields.
     */
    var webViewContainerWF: WeakReference<ViewGroup>? = null
    private var webViewWF: WeakReference<WebView>? = null
    private var webViewApiWF: WeakReference<MJUnityWebViewJsApi>? = null

    /**
     * Set404Url writes this value; nothing in this object reads it.
     */
    var url_404: String? = null

    @JvmStatic
    fun OpenWebView(url: String) {

        RunnableHandler.runOnUiThread {
            // A web view that is still open is closed first, so that no container is left behind
            CloseWebView()
            // Resetting the flag lets scripts for the new view run at once instead of queueing
            // behind an evaluation that belonged to the closed view.
            evalJSing = false
            try {

                val inflater =
                    UnityUtil.currentActivity()!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val decorView = UnityUtil.currentActivity()!!.window.decorView as ViewGroup
                // Passing decorView as the root with attachToRoot false gives the container layout
                // params from the decor view without attaching it yet; it is added further down.
                val webViewContainer: ViewGroup = inflater.inflate(
                    ResourceUtil.findLayoutIdByName(
                        ContextUtil.getCurrentActivity(), "mj_layout_webview"
                    ), decorView, false
                ) as ViewGroup
                webViewContainerWF = WeakReference(webViewContainer)

                if (MJEnvInfoUtil.IsLogEnable()) {
                    // This switch applies to every WebView in the process, not only this one.
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                val webView = webViewContainer.findViewById<WebView>(
                    ResourceUtil.findViewIdByName(
                        ContextUtil.getCurrentActivity(), "mjUnityWebView"
                    )
                )

                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                KeyBoardListener(
                    UnityUtil.currentActivity(),
                    webViewContainer.findViewById<ViewGroup>(
                        ResourceUtil.findViewIdByName(
                            ContextUtil.getCurrentActivity(),
                            "sdkWebViewContainer"
                        )
                    ),
                    webView
                )

                // A fully transparent background lets the Unity scene show through wherever the
                // page draws nothing.
                webView.setBackgroundColor(Color.argb(0, 0, 0, 0))

                webViewWF = WeakReference(webView)

                val settings: WebSettings = webView.settings
                settings.mediaPlaybackRequiresUserGesture = true
                settings.javaScriptEnabled = true
                settings.setSupportMultipleWindows(false)

                settings.domStorageEnabled = true

                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Built-in controls are enabled but zoom support is off, so the page cannot be
                // zoomed; textZoom 100 keeps text at the page's own size.
                settings.builtInZoomControls = true
                settings.setSupportZoom(false)

                settings.textZoom = 100
                settings.minimumFontSize = 4

                webViewApiWF = WeakReference(MJUnityWebViewJsApi())
                webView.addJavascriptInterface(webViewApiWF!!.get()!!, "mjNativeApi")

                // Keep the splash view on top if it is still showing
                if (decorView.childCount > 1 && decorView.getChildAt(decorView.childCount - 1) is SplashView) {
                    // Inserting at childCount - 1 places the container just below the last child,
                    // so the splash view stays on top.
                    decorView.addView(webViewContainer, decorView.childCount - 1)
                } else {
                    decorView.addView(webViewContainer)
                }

                webView.setWebChromeClient(MJWebChromeClient())
                webView.setWebViewClient(MJWebViewClient())

                // Unity receives status 200 before the URL loads; any exception during setup sends
                // status 500 instead.
                UnityUtil.sendMessageToUnity("onWebViewCreated", java.util.HashMap<String, Any?>().apply {
                    put("status",200)
                })

                LoadUrl(url)

            } catch (e: Throwable) {
                UnityUtil.sendMessageToUnity("onWebViewCreated", java.util.HashMap<String, Any?>().apply {
                    put("status",500)
                })
                Log.e("[DRADANIA_ERROR]", e.toString())
            }
        }

    }

    @JvmStatic
    fun RegisterNativeFunction(funName: String) {
        // Returns silently when either the view or its JS API object is gone, so nothing is queued
        // for a closed view.
        if (webViewApiWF == null || webViewApiWF!!.get() == null || webViewWF == null || webViewWF!!.get() == null) {
            return
        }

        // Defines a JS stub that forwards its arguments to window.mjFun once it has been injected
        val injectJS = "window.${funName}=function(){if(!window.mjFun){var args=arguments;setTimeout(function(){window.${funName}.apply(null,args);},100);return;}window.mjFun(\"${funName}\", arguments.length>0?Array.prototype.slice.call(arguments):undefined);}"

        evalJSByQueue(
            webViewWF!!.get()!!,
            injectJS,
            null
        )
    }

    @JvmStatic
    fun CallJSFunction(json: String?) {
        try {
            if (webViewWF == null || webViewWF!!.get() == null) {
                return
            }

            val jsonObject = JSONObject(json)

            val funName: String = jsonObject.getString("funName")
            val data: String = jsonObject.getString("data")


            val injectJS = "window.${funName}(${data});"

            evalJSByQueue(
                webViewWF!!.get()!!,
                injectJS
            ) { result ->
                UnityUtil.sendMessageToUnity(funName + "Callback", result)
            }
        } catch (e: JSONException) {
            // A malformed JSON string is rethrown unchecked to the caller rather than ignored.
            throw RuntimeException(e)
        }
    }

    private val evalJSQueue: Queue<String> = LinkedList()
    /**
     * Parallel to evalJSQueue: entry n holds the callback for script n, so both queues are always
     * added to and polled together under the evalJSQueue lock.
     */
    private val evalJSCallbackQueue: Queue<ValueCallback<String?>?> =
        LinkedList<ValueCallback<String?>?>()
    @Volatile
    var evalJSing: Boolean = false
    private var evalTime: Long = 0

    private fun evalJSByQueue(
        webView: WebView?, script: String, resultCallback: ValueCallback<String?>?
    ) {
        synchronized(evalJSQueue) {
            // A script runs at once only when nothing is running and nothing waits; checking the
            // queue too keeps a new script from jumping ahead of queued ones.
            if (evalJSing || !evalJSQueue.isEmpty()) {
                evalJSQueue.add(script)
                evalJSCallbackQueue.add(resultCallback)
            } else {
                _evalJS(webView, script, resultCallback)
            }
        }
    }

    private fun _evalJS(
        webView: WebView?, script: String?, resultCallback: ValueCallback<String?>?
    ) {
        // A null script is what poll returns on an empty queue; such calls do nothing and leave
        // evalJSing unchanged.
        if (script == null || script.isEmpty()) {
            return
        }
        // Set before posting to the UI thread so scripts arriving in the meantime are queued
        // rather than started in parallel.
        evalJSing = true
        RunnableHandler.runOnUiThread {
            // evalTime marks when the current script started and is what the fallback timer
            // compares against.
            evalTime = System.currentTimeMillis()
            webView!!.evaluateJavascript(
                script
            ) { result ->
                if (resultCallback != null) {
                    //主线程执行
                    resultCallback.onReceiveValue(result)
                }

                synchronized(evalJSQueue) {
                    if (!evalJSQueue.isEmpty()) {
                        evalTime = System.currentTimeMillis()
                        // Each completed script starts the next one from inside its own result
                        // callback, chaining the queue.
                        _evalJS(webView, evalJSQueue.poll(), evalJSCallbackQueue.poll())
                    } else {
                        evalJSing = false
                    }
                }

            }

            // Fallback in case the evaluation callback is not delivered in time
            RunnableHandler.postDelayed({
                synchronized(evalJSQueue) {
                    if (!evalJSQueue.isEmpty()) {
                        // Example: a script starts at t=0 and its callback never arrives; at t=360
                        // the gap is 360 > 250, so the next queued script is started.
                        if (System.currentTimeMillis() - evalTime > 250) {
                            _evalJS(webView, evalJSQueue.poll(), evalJSCallbackQueue.poll())
                        }
                    } else {
                        evalJSing = false
                    }
                }
            }, 360)
        }
    }

    @JvmStatic
    fun EvalJS(json: String?) {
        try {
            Log.d("[DRADANIA]", "EvalJS:$json")
            if (webViewWF == null || webViewWF!!.get() == null) {
                return
            }

            val jsonObject = JSONObject(json)

            val js: String = jsonObject.getString("js")
            val tag: String = jsonObject.getString("tag")

            evalJSByQueue(
                webViewWF!!.get()!!,
                js
            ) { result ->
                UnityUtil.sendMessageToUnity(tag + "Callback", result)
            }
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    fun Set404Url(url: String?) {
        url_404 = url;
    }

    /**
     * Defines window.mjFun, which wraps a name and parameters as {name, data}, serialises it and
     * hands it to mjNativeApi.mjFun; the stubs from RegisterNativeFunction wait for this function.
     */
    fun InjectMJFun(webView: WebView) {
        evalJSByQueue(
            webView,
            "window.mjFun=function(name,params){var funInfo={};funInfo.name=name;funInfo.data=params;mjNativeApi.mjFun(JSON.stringify(funInfo));}",
            null
        )
        evalJSByQueue(
            webView, "window.disablePageResize=true;", null
        )
    }

    @JvmStatic
    fun LoadUrl(url: String?) {
        // Runs on the UI thread because WebView may only be touched there; url must not be null or
        // the !! below throws.
        RunnableHandler.runOnUiThread {
            if (webViewWF == null || webViewWF!!.get() == null) {
                return@runOnUiThread
            }
            var loadUrl = url!!;
            if (!loadUrl.startsWith("https")) {
                if (loadUrl.contains("/SDKUI/", true)) {
                    loadUrl = "https://sdkui" + loadUrl;
                }
            }
            webViewWF!!.get()!!.loadUrl(loadUrl)
        }
    }


    @JvmStatic
    fun CanGoBack(): Boolean {
        if (webViewWF == null || webViewWF!!.get() == null) {
            return false;
        }

        // Answers false without blocking when no view exists; otherwise waits for the UI thread to
        // read the history.
        return onUiThread { webViewWF?.get()?.canGoBack() == true }
    }

    @JvmStatic
    fun GoBack() {

        RunnableHandler.runOnUiThread {
            // The check and the navigation both run on the UI thread, so the history cannot be
            // queried from another thread in between.
            if (CanGoBack()) {
                webViewWF!!.get()!!.goBack();
            }
        }
    }

    @JvmStatic
    fun CanGoForward(): Boolean {
        if (webViewWF == null || webViewWF!!.get() == null) {
            return false;
        }

        return onUiThread { webViewWF?.get()?.canGoForward() == true }
    }

    // WebView answers only on the UI thread; a call from Unity's thread waits for it there
    private fun <T> onUiThread(block: () -> T): T {
        val task = FutureTask(block)
        RunnableHandler.runOnUiThread(task)
        // get blocks until the UI thread has run the block; an exception inside it comes back
        // wrapped in ExecutionException.
        return task.get()
    }

    @JvmStatic
    fun GoForward() {
        RunnableHandler.runOnUiThread {
            if (CanGoForward()) {
                webViewWF!!.get()!!.goForward()
            }
        }
    }

    @JvmStatic
    fun CloseWebView() {
        // Each step is guarded, so calling this with nothing open, or twice, does nothing.
        RunnableHandler.runOnUiThread {
            evalJSing = false
            if (webViewWF != null && webViewWF!!.get() != null) {
                try {
                    val webView = webViewWF!!.get()
                    val viewParent = webView!!.parent as ViewGroup
                    // The WebView is detached from its parent before destroy, and session storage
                    // is cleared and about:blank loaded so the old page stops running first.
                    viewParent.removeView(webView)
                    webView.clearHistory()
                    webView.clearFormData()
                    webView.clearCache(false);
                    webView.loadUrl("javascript:sessionStorage.clear()")
                    webView.loadUrl("about:blank")
                    webView.destroy()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                webViewWF!!.clear()
                webViewWF = null
            }

            if (webViewContainerWF != null && webViewContainerWF!!.get() != null) {
                val webViewContainer = webViewContainerWF!!.get()
                val viewParent = webViewContainer!!.parent as ViewGroup
                // The container is removed from its parent here, separately from the WebView it
                // held.
                viewParent.removeView(webViewContainer)
                webViewContainerWF!!.clear()
                webViewContainerWF = null
            }

            if (webViewApiWF != null) {
                webViewApiWF!!.clear()
                webViewApiWF = null
            }
        }
    }
}
