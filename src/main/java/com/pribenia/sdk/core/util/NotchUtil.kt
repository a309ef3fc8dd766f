/*
 * Detects whether the screen has a display cutout and how tall it is, and stores both in
 * SharedPreferences so that detection runs only once. initNotch is the per-activity entry point:
 * it loads the cached flag, runs handleNotchInScreen only when nothing is cached, and then extends
 * content into the cutout when the resource flag allows it. On API 28 and above, detection happens
 * later, inside a window-insets callback on the decor view, so hasNotchInScreen stays null until
 * the first insets pass. Below API 28 the result is decided at once from system feature flags and
 * reflective probes. notchHeight and hasNotchInScreen are in-memory caches shared by all methods,
 * and a single decor-view callback passes insets on to every listener held in the map.
 */
package com.pribenia.sdk.core.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import com.pribenia.sdk.core.expand.ViewExtension
import kotlin.math.roundToInt

object NotchUtil {

    private var notchHeight: Int? = null
    private var hasNotchInScreen: Boolean? = null
    /**
     * Keyed by activity class name, so registering again for the same class replaces the earlier
     * listener.
     */
    private var onApplyWindowInsetsListeners : MutableMap<String, OnApplyWindowInsetsListener> = mutableMapOf()

    fun setNotchHeight(height: Int?) {
        notchHeight = height
    }

    /**
     * Uses the in-memory value first, then the stored value, then a scale-based estimate.
     */
    fun getNotchHeight() : Int? {
        if (notchHeight != null) {
            return notchHeight
        }

        notchHeight = if (!isHasCutout()) {
            0
        } else {
            SharedPreferencesUtils.getInteger("notchHeight", null)
        }

        // 如果没有查询到
        if (notchHeight == null) {
            // Fallback estimate: a UI scale of 1.5 gives round(150.0) = 150.
            notchHeight = (ViewExtension.getUiScale(ContextUtil.applicationContext) * 100.0).roundToInt()
        }
        return notchHeight
    }

    fun isUseCutout(context: Context): Boolean {
        return ResourceUtil.findBoolByName(context, "useCutout", false)
    }

    //是否刘海屏
    fun isHasCutout(): Boolean {
        // The stored flag is reloaded only in portrait on API 26 and above; otherwise the
        // in-memory value is used, and null counts as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ScreenUtil.isLandscape(ContextUtil.applicationContext)) {
            if (hasNotchInScreen == null) {
                hasNotchInScreen = SharedPreferencesUtils.getBoolean("hasNotchInScreen", null)
            }
        }
        return hasNotchInScreen != null && hasNotchInScreen == true
    }

    fun addOnApplyWindowInsetsListener(activity: Activity, onApplyWindowInsetsListener: OnApplyWindowInsetsListener) {
        onApplyWindowInsetsListeners[activity.javaClass.name] = onApplyWindowInsetsListener

        // Each decor view passes its insets to every listener in the map, including listeners
        // registered by other activity classes, and returns the insets unconsumed.
        val listener = OnApplyWindowInsetsListener { v, insets ->
            onApplyWindowInsetsListeners.forEach {
                it.value?.onApplyWindowInsets(v, insets)
            }

            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, listener)
    }

    fun initNotch(activity: Activity) {
        if (hasNotchInScreen == null) {
            hasNotchInScreen = SharedPreferencesUtils.getBoolean("hasNotchInScreen", null)
        }

        // 第一次需要处理一下刘海屏幕
        if (hasNotchInScreen == null) {
            handleNotchInScreen(activity)
        }

        // On API 28 and above the flag is still null on the first run, because detection finishes
        // only in the insets callback.
        if (isHasCutout() && isUseCutout(activity)) {
            // 设置内容要延伸到刘海区
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setCutoutMode(activity.window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            }
        }
    }

    fun handleNotchInScreen(activity: Activity) {
        // Returns early when memory or preferences already hold a result, so a stored answer is
        // never recomputed.
        hasNotchInScreen = hasNotchInScreen ?: SharedPreferencesUtils.getBoolean("hasNotchInScreen", null)
        if (hasNotchInScreen != null) {
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //android 8 以下先默认不是刘海屏设备
            hasNotchInScreen = false
            SharedPreferencesUtils.setBoolean("hasNotchInScreen", false)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setCutoutMode(activity.window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)

            addOnApplyWindowInsetsListener(activity, OnApplyWindowInsetsListener { _, insets ->
                if (hasNotchInScreen == null) {
                    val cutout = insets.displayCutout
                    if (cutout != null) {
                        // Takes the first positive safe inset in the order top, left, right,
                        // bottom; for example top 0 and left 80 gives 80.
                        notchHeight = 0;
                        if (cutout.safeInsetTop > 0) {
                            notchHeight = cutout.safeInsetTop
                        } else if (cutout.safeInsetLeft > 0) {
                            notchHeight = cutout.safeInsetLeft
                        } else if (cutout.safeInsetRight > 0) {
                            notchHeight = cutout.safeInsetRight
                        } else if (cutout.safeInsetBottom > 0) {
                            notchHeight = cutout.safeInsetBottom
                        }

                        // getNotchHeight returns the value just set, because notchHeight is now
                        // non-null; if every inset was 0, the flag becomes false and the height is
                        // not stored.
                        hasNotchInScreen = getNotchHeight()!! > 0
                        if (hasNotchInScreen == true) {
                            val notchHeight = getNotchHeight()!!
                            SharedPreferencesUtils.setInt("notchHeight", notchHeight)
                        }
                    } else {
                        // No cutout was reported, so the result falls back to the feature and
                        // reflective probes.
                        hasNotchInScreen = hasNotch(activity)
                    }

                    SharedPreferencesUtils.setBoolean("hasNotchInScreen", hasNotchInScreen!!)

                    if (hasNotchInScreen == true) {
                        ScreenUtil.hideNavigationBar(activity.window) //隐藏底部导航栏
                    }
                }
                insets
            })
        } else {
            hasNotchInScreen = hasNotch(activity)
            SharedPreferencesUtils.setBoolean("hasNotchInScreen", hasNotchInScreen!!)
        }

        // Covers the branches that decide the flag right away; on API 28 and above the insets
        // callback hides the bar instead.
        if (isHasCutout()) {
            ScreenUtil.hideNavigationBar(activity.window) //隐藏底部导航栏
        }
    }

    fun setCutoutMode(window: Window, cutoutMode: Int) {
        // Both Exceptions and Errors are logged and swallowed, leaving the window attributes as
        // they were.
        try {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode = cutoutMode
            window.attributes = attrs
        } catch (e: Exception) {
            MJLog.e("setCutoutMode Exception:" + e.message)
        } catch (e: Error) {
            MJLog.e("setCutoutMode Error:" + e.message)
        }
    }

    // 是否有刘海屏
    private fun hasNotch(context: Context): Boolean {
        // The checks stop at the first true result, in this order.
        return huaweiHasNotch(context) || oppoHasNotch(context) ||
                vivoHasNotch(context) || hardHasNotch(context)
    }

    /**
     * 检测手机硬件刘海屏
     */
    private fun hardHasNotch(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("android.hardware.notch_support")
    }

    /**
     * oppo 刘海屏检测
     */
    private fun oppoHasNotch(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    /**
     * 华为手机刘海屏检测
     */
    private fun huaweiHasNotch(context: Context?): Boolean {
        var ret = false
        try {
            if (context != null) {
                val cl = context.classLoader
                val huaweiNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val hasNotchMethod = huaweiNotchSizeUtil.getMethod("hasNotchInScreen")
                // Any failure, such as an absent class, a missing method or a bad cast, is
                // swallowed and gives false.
                ret = hasNotchMethod.invoke(huaweiNotchSizeUtil) as Boolean
            }
        } catch (e: Exception) { }

        return ret
    }

    /***
     * vivo刘海屏检测开放能力
     */
    private fun vivoHasNotch(context: Context?): Boolean {
        var result = false
        try {
            if (context != null) {
                val cl = context.classLoader
                val ftFeature = cl.loadClass("android.util.FtFeature")
                val isFeatureSupport = ftFeature.getMethod("isFeatureSupport", Int::class.javaPrimitiveType)
                // The integer flag is passed as-is; any reflective failure gives false.
                result = isFeatureSupport.invoke(ftFeature, 0x00000020) as Boolean
            }
        } catch (e: Exception) { }

        return result
    }
}
