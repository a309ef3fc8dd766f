/*
 * Watches a web view for layout passes and touches and, after a short delay, compares the window's
 * visible display height with the root view height to tell whether a soft keyboard covers the
 * screen. When more than a quarter of the root height is hidden, it shrinks or shifts the web view
 * and the optional movable container, forces a relayout, and scrolls the page's focused element to
 * the centre. When the gap closes, it restores the saved layout height and offsets, then requests
 * full screen if the activity still has window focus.
 */
package com.dradania.ui.webview

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView

import com.pribenia.sdk.core.util.ScreenUtil

class KeyBoardListener(private val activity: Activity?, private val moveAbleView: ViewGroup?, private val webView: WebView) {

    /**
     * Taken from the web view the first time a check finds it nonzero, then kept as the
     * full-height reference for later checks.
     */
    var webViewHeight = 0
    /**
     * Last visible frame height seen; a check does nothing unless this changes, so repeated layout
     * passes with the same frame are ignored.
     */
    private var usableHeightPrevious = 0
    private var keyBoardShowing = false
    private val handler: Handler = Handler(activity!!.mainLooper)

    private val webViewLayoutParams: ViewGroup.LayoutParams
    /**
     * Layout height read at construction (possibly a match-parent or wrap-content constant), put
     * back when the keyboard hides.
     */
    var webViewLayoutHeight: Int = 0

    init {
        webViewLayoutParams = webView.layoutParams
        webViewLayoutHeight = webViewLayoutParams.height

        //监听webview的布局变化
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { handler.postDelayed({possiblyResizeChildOfContent() }, 150) }
        webView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // The window's observer drops the listener when the web view is removed
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        })
        //监听触摸事件
        webView.setOnTouchListener { _, _ ->
            handler.postDelayed({possiblyResizeChildOfContent() }, 200)
            // Returning false leaves the touch for the web view to handle as usual.
            return@setOnTouchListener false
        }
    }

    // 计算webview的高度变化
    private fun possiblyResizeChildOfContent() {
        if (webViewHeight == 0) {
            webViewHeight = webView.height
        }

        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            usableHeightPrevious = usableHeightNow
            val rootViewHeight = webView.rootView.height

            val heightDifference = rootViewHeight - usableHeightNow
            // Example: root 2000, usable 1200 gives a difference of 800, above 500, so the
            // keyboard counts as shown; usable 1900 gives 100, so it counts as hidden.
            if (heightDifference > rootViewHeight / 4) {
                // 键盘展示

                if (this.moveAbleView != null) {
                    moveAbleView.y = (usableHeightNow - moveAbleView.height).toFloat()
                    // Example: reference height 1800 and usable 1200 move the web view down by 600
                    // and set its layout height to 1920.
                    if (usableHeightNow < webViewHeight) {
                        webView.y = (webViewHeight - usableHeightNow).toFloat()
                        webViewLayoutParams.height = (1.6 * usableHeightNow).toInt()
                    } else {
                        webView.translationY = 0f
                        webViewLayoutParams.height = webViewHeight
                    }
                } else {
                    // Without a movable view the height is capped at the reference, so usable 1200
                    // with reference 1800 gives 1200.
                    webViewLayoutParams.height = usableHeightNow.coerceAtMost(webViewHeight)
                }
                keyBoardShowing = true
                invalidate()

                //脚本也就是查询当前获取焦点的dom元素滚动到可视化区域
                val js = ("setTimeout(function (){var focusInput=document.querySelector(':focus');"
                        + "if(focusInput){" + "focusInput.scrollIntoView({" +
                        "block: 'center', behavior: 'smooth'" + "});}" +
                        "}, 150);")
                // The script waits 150 ms in the page before scrolling; its result is not used.
                webView.evaluateJavascript(js, null)
            } else {
                // 键盘隐藏
                onKeyBoardHidden()
            }
        }
    }

    private fun onKeyBoardHidden() {
        // Early return keeps repeated hidden checks from resetting layout and requesting full
        // screen again.
        if (!keyBoardShowing) {
            return
        }
        keyBoardShowing = false

        if (this.moveAbleView != null) {
            this.moveAbleView.translationY = 0f
            webView.translationY = 0f
        }

        webViewLayoutParams.height = webViewLayoutHeight
        invalidate()

        handler.postDelayed({
            //虚拟键盘失去后，沉浸式全屏
            if (activity!!.hasWindowFocus()) {
                ScreenUtil.requestFullScreen(activity)
            }
        }, 200)
    }

    /**
     * Changing layout params alone does not redraw, so the web view, the movable view and both
     * parents are asked to lay out again.
     */
    private fun invalidate() {
        webView.requestLayout()
        webView.invalidate()
        //强制刷新父容器
        if (webView.parent != null) {
            webView.parent.requestLayout()
        }
        if (this.moveAbleView != null) {
            moveAbleView.requestLayout()
            moveAbleView.invalidate()
            if (this.moveAbleView.parent != null) {
                moveAbleView.parent.requestLayout()
            }
        }
    }

    /**
     * Height of the window's visible frame, which shrinks when the keyboard covers part of it.
     */
    private fun computeUsableHeight(): Int {
        val rect = Rect()
        webView.rootView.getWindowVisibleDisplayFrame(rect)
        return (rect.bottom - rect.top)
    }
}
