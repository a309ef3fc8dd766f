/*
 * Checks MJUnityWebView, the static API Unity uses to show a web page over the game. Opening
 * places a container under the splash and reports onWebViewCreated. Loads and navigation reach the
 * WebView, and the client injects a JS bridge and handles main-frame errors. Scripts run one at a
 * time, and the page bridge and file chooser pass results back. setUp opens a page and tearDown
 * closes it, so no view or layout listener outlives a test. Checks read the WebView's Robolectric
 * shadow and the messages recorded on UnityPlayer.
 */
package com.dradania.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.dradania.app.MJUnityActivity
import com.dradania.app.launchGame
import com.dradania.ui.webview.MJUnityWebViewJsApi
import com.lorrobex.crosscore.R
import com.pribenia.sdk.core.ui.SplashView
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private lateinit var activity: MJUnityActivity
    private lateinit var webView: WebView
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The shadow is fetched on each use but always for the WebView found in setUp. After a reopen
     * it still belongs to the first, destroyed view.
     */
    private val shadow: ShadowWebView get() = shadowOf(webView)

    @Before
    fun openWebView() {
        // The splash must still be showing: gameReady is static and may have been set by another test.
        SplashView::class.java.getDeclaredField("gameReady").apply { isAccessible = true }.setBoolean(null, false)
        activity = launchGame().get()
        UnityPlayer.sentMessages.clear()
        // The 404 page is static, so one left by another test is cleared. The error test expects
        // none at first.
        MJUnityWebView.Set404Url(null)
        MJUnityWebView.OpenWebView("https://game.invalid/index.html")
        // The looper is idled so that posted view work has run before the WebView is looked up.
        looper.idle()
        webView = activity.findViewById(R.id.mjUnityWebView)
    }

    @After
    fun closeWebView() {
        // Closing and idling after every test keeps the web view, its container and its layout
        // listener from carrying over.
        MJUnityWebView.CloseWebView()
        looper.idle()
    }

    /** The fallback compares System.currentTimeMillis (real time in app code) and runs on the main looper. */
    private fun fallback() {
        // The check uses real time while the task waits on the looper clock, so both have to
        // advance.
        Thread.sleep(260)
        looper.idleFor(Duration.ofMillis(360))
    }

    /**
     * This joins the method and payload of each message, skipping the target at index 0.
     */
    private fun sent() = UnityPlayer.sentMessages.map { it[1] + " " + it[2] }

    @Test
    fun openWebViewShowsThePageUnderTheSplashAndCloseRemovesIt() {
        val decor = activity.window.decorView as ViewGroup
        val container = activity.findViewById<ViewGroup>(R.id.sdkWebViewContainer)
        assertSame(webView.parent, container)
        // The container is the second-to-last child of the decor view and the splash is the last,
        // so the page is drawn under the splash.
        assertSame(container, decor.getChildAt(decor.childCount - 2))
        assertTrue(decor.getChildAt(decor.childCount - 1) is SplashView)
        assertEquals(listOf("onWebViewCreated {\"status\":200}"), sent())
        assertEquals("https://game.invalid/index.html", shadow.lastLoadedUrl)

        shadow.setCanGoBack(true)
        // CanGoBack reflects the WebView's own history state, and GoBack forwards exactly one
        // call.
        assertTrue(MJUnityWebView.CanGoBack())
        MJUnityWebView.GoBack()
        assertEquals(1, shadow.goBackInvocations)

        MJUnityWebView.CloseWebView()
        looper.idle()
        // Close removes the container, blanks the page and destroys the WebView. Afterwards
        // CanGoBack is false because no web view is open.
        assertEquals(-1, decor.indexOfChild(container))
        assertEquals("about:blank", shadow.lastLoadedUrl)
        assertTrue(shadow.wasDestroyCalled())
        assertFalse(MJUnityWebView.CanGoBack())
    }

    /** The window's global layout listeners (the keyboard listener of each open web view among them). */
    private fun layoutListeners(): Int {
        val observer = activity.window.decorView.viewTreeObserver
        // This reflects on the observer's private listener collection and calls its size method.
        val listeners = observer.javaClass.getDeclaredField("mOnGlobalLayoutListeners").apply { isAccessible = true }.get(observer)
        return listeners.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(listeners) as Int
    }

    @Test
    fun openingAgainReplacesTheOpenWebViewAndClosingLeavesNoListener() {
        val decor = activity.window.decorView as ViewGroup
        val withOneOpen = layoutListeners()
        MJUnityWebView.OpenWebView("https://game.invalid/second.html")
        looper.idle()
        // Opening a second page destroys the first WebView rather than stacking another one.
        assertTrue(shadow.wasDestroyCalled())
        assertEquals(1, (0 until decor.childCount).count { decor.getChildAt(it).id == R.id.sdkWebViewContainer })
        // The listener count is unchanged: the old keyboard listener went out as the new one came
        // in. Closing then removes one.
        assertEquals(withOneOpen, layoutListeners())
        MJUnityWebView.CloseWebView()
        looper.idle()
        assertEquals(withOneOpen - 1, layoutListeners())
    }

    @Test
    fun loadUrlMakesSdkUiPathsHttps() {
        MJUnityWebView.LoadUrl("/sdkui/login.html")
        assertEquals("https://sdkui/sdkui/login.html", shadow.lastLoadedUrl)
        MJUnityWebView.LoadUrl("https://cdn.invalid/SDKUI/a.html")
        assertEquals("https://cdn.invalid/SDKUI/a.html", shadow.lastLoadedUrl)
        MJUnityWebView.LoadUrl("file:///android_asset/page.html")
        assertEquals("file:///android_asset/page.html", shadow.lastLoadedUrl)
    }

    @Test
    fun clientInjectsTheBridgeOnPageFinishAndLoadsThe404PageOnMainFrameErrors() {
        val client = shadow.webViewClient
        client.onPageFinished(webView, "https://game.invalid/index.html")
        // Page finish first runs a script that defines window.mjFun.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("window.mjFun=function(name,params)"))
        fallback()
        // Once the fallback fires, the next queued script sets window.disablePageResize.
        assertEquals("window.disablePageResize=true;", shadow.lastEvaluatedJavascript)

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun request(url: String, main: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedError(webView, request("https://game.invalid/next.html", true), error)
        // A main-frame error with no 404 page set loads nothing new.
        assertEquals("https://game.invalid/index.html", shadow.lastLoadedUrl) // no 404 page set
        MJUnityWebView.Set404Url("file:///android_asset/404.html")
        client.onReceivedError(webView, request("https://game.invalid/img.png", false), error)
        // Sub-resource errors are ignored even once a 404 page is set.
        assertEquals("https://game.invalid/index.html", shadow.lastLoadedUrl)
        client.onReceivedError(webView, request("https://game.invalid/next.html", true), error)
        // Only a main-frame error loads the 404 page.
        assertEquals("file:///android_asset/404.html", shadow.lastLoadedUrl)
    }

    @Test
    fun scriptsRunOneAtATimeInOrderAndAnswerUnity() {
        MJUnityWebView.EvalJS("{\"js\":\"document.title\",\"tag\":\"title\"}")
        MJUnityWebView.CallJSFunction("{\"funName\":\"onLogin\",\"data\":\"{\\\"uid\\\":7}\"}")
        MJUnityWebView.RegisterNativeFunction("closePage")
        // Three scripts are queued, but only the first runs until it is answered.
        assertEquals("document.title", shadow.lastEvaluatedJavascript)

        // the page answers: Unity gets the result and the next script runs at once
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"Game\"")
        // The answer goes to Unity under the tag plus "Callback" with the raw value.
        // CallJSFunction then inserts the data string as-is into "window.<funName>(...);".
        assertEquals("titleCallback \"Game\"", sent().last())
        assertEquals("window.onLogin({\"uid\":7});", shadow.lastEvaluatedJavascript)

        // no answer: the 360 ms fallback runs the next one
        Thread.sleep(260)
        // 359 ms of looper time is one short of the fallback, so the queue must not move.
        looper.idleFor(Duration.ofMillis(359))
        assertEquals("window.onLogin({\"uid\":7});", shadow.lastEvaluatedJavascript)
        looper.idleFor(Duration.ofMillis(1))
        // The queue moves at exactly 360 ms, and the third script defines window.closePage.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("window.closePage=function(){"))
    }

    @Test
    fun pageBridgeAndFileChooserReachTheGame() {
        val api = shadow.getJavascriptInterface("mjNativeApi") as MJUnityWebViewJsApi
        api.mjFun("{\"name\":\"closePage\",\"data\":[1]}")
        // mjFun forwards its JSON unchanged to Unity as onWebViewMessage.
        assertEquals("onWebViewMessage {\"name\":\"closePage\",\"data\":[1]}", sent().last())

        val results = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results.add(it) }
        val chrome = shadow.webChromeClient
        val picked = Uri.parse("content://media/external/images/1")

        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for a result with request code 10086.
        assertEquals(10086, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A second result for the same request does not reach the callback again, so each chooser
        // callback is answered once.
        assertEquals(1, results.size)
        assertArrayEquals(arrayOf(picked), results[0])

        chrome.onShowFileChooser(webView, callback, null)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, Intent().setData(picked))
        assertEquals(2, results.size)
        // A cancelled pick answers the callback with null.
        assertNull(results[1])
    }
}
