/*
 * Records the screen's pixel size, sets up full-screen or immersive window modes with notch
 * handling, saves a capture of the view hierarchy as a PNG and scales text sizes. countPx must run
 * before the size properties are read, since they start at 0. requestFullScreen chains window
 * setup and ends in hideNavigationBar, which may call exitFullScreen for portrait notch screens.
 * isLandscape reads the current window bounds on API 30 and up and the real display metrics below
 * that.
 */
package com.pribenia.sdk.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.pribenia.sdk.core.expand.ViewExtension
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ScreenUtil {

    /**
     * 屏幕长边
     */
    var largeSidePX: Int = 0
        private set

    /**
     * 屏幕短边
     */
    var shortSidePX: Int = 0
        private set

    /**
     * 屏幕宽
     */
    var screenX: Int = 0
        private set

    /**
     * 屏幕高
     */
    var screenY: Int = 0
        private set

    /**
     * 获取屏幕像素大小
     */
    @Suppress("DEPRECATION")
    fun countPx(context: Context) {
        // If anything past the inner fallback fails, the sizes become 1920 by 1080, a landscape
        // shape.
        try {
            try {
                val mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val outMetrics = DisplayMetrics()
                mWindowManager.defaultDisplay.getRealMetrics(outMetrics)
                // 屏幕宽（像素，如：3200px）
                screenX = outMetrics.widthPixels
                // 屏幕高（像素，如：1280px）
                screenY = outMetrics.heightPixels
            } catch (t: Throwable) {
                // Used when the real-metrics query throws.
                val displayMetrics = context.resources.displayMetrics
                screenX = displayMetrics.widthPixels
                screenY = displayMetrics.heightPixels
            }
            // Portrait 1080x2340 gives largeSidePX 2340 and shortSidePX 1080; equal sides take the
            // else branch and give both the same value.
            if (screenX > screenY) {
                largeSidePX = screenX
                shortSidePX = screenY
            } else {
                largeSidePX = screenY
                shortSidePX = screenX
            }
        } catch (e: Exception) {
            e.printStackTrace()
            screenX = 1920
            screenY = 1080
            largeSidePX = screenX
            shortSidePX = screenY
        }

    }

    /**
     * 隐藏底部虚拟键
     *
     * @param window
     */
    fun hideNavigationBar(window: Window?) {
        window ?: return
        val decorView = window.decorView
        val hasCutout = NotchUtil.isHasCutout()
        val uiFlags: Int
        // Portrait notch screens that do not use the cutout, on API 26 and up, keep the status bar
        // by leaving full screen and hide only the navigation bar.
        if (hasCutout && !NotchUtil.isUseCutout(window.context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isLandscape(ContextUtil.getApplicationContext())) {
            //凹口屏,竖屏游戏启用非全屏模式
            MJLog.d("凹口屏，竖屏游戏启用非全屏模式")
            exitFullScreen(window)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            // On API 28 and up, SHORT_EDGES lets content draw into the cutout when the cutout is
            // in use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasCutout) {
                if (NotchUtil.isUseCutout(window.context)) {
                    NotchUtil.setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                }

            }
            MJLog.d("全屏模式")
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Both branches make the bars transparent and keep the screen on.
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (uiFlags > -1) {
            decorView.systemUiVisibility = uiFlags
        }
    }

    /**
     * Returns the capture's file URI string, null if the file step throws IOException before the
     * URI is set, or an empty string for any other exception.
     */
    fun screenshot(activity: Activity): String? {
        return try {
            var uri: String? = null
            val content = activity.window.decorView.findViewById<View>(android.R.id.content)
            val rootView = content.rootView
            rootView.isDrawingCacheEnabled = true
            rootView.buildDrawingCache(true)
            // 先获取到Bitmap
            val drawingCache = rootView.getDrawingCache(true)
            try {
                // Each call reuses the same cache file name; createNewFile leaves an existing
                // file, and the stream then truncates it.
                val file = File(activity.cacheDir.absolutePath, "screenshot.png")
                file.createNewFile()
                uri = file.toURI().toString()
                val fileOutputStream: FileOutputStream = FileOutputStream(file)
                // PNG is lossless, so the quality value of 100 has no effect.
                fileOutputStream.use { drawingCache.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Drawing cache is turned off and the bitmap recycled once written, so the bitmap
            // cannot be used after this.
            rootView.isDrawingCacheEnabled = false
            drawingCache.recycle()
            uri
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Each step has its own try so that a failure leaves the later steps still running.
     */
    fun requestFullScreen(activity: Activity) {
        try {
            ContextUtil.addActivity(activity, false)
            // Window features must be requested before content is set; a failure here is swallowed
            // silently.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
        } catch (throwable: Throwable) {
        }

        try {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
            NotchUtil.initNotch(activity)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        try {
            hideNavigationBar(activity.window)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * 退出全屏
     * @param window
     */
    fun exitFullScreen(window: Window) {
        try {
            // On API 28 and up with the cutout in use, content is kept out of the cutout area
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (NotchUtil.isUseCutout(window.context)) {
                    NotchUtil.setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER)
                }
            }
            //退出全屏
            val attrs = window.attributes
            // Clears only the full-screen bit: flags 0x480 (FULLSCREEN 0x400 plus KEEP_SCREEN_ON
            // 0x80) becomes 0x80.
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attrs
        } catch (e: Exception) {
            MJLog.e("exitFullScreen 发生异常: ${e.message}")
        }
    }

    @Volatile
    private var isLandscape: Boolean? = null

    /**
     * 横屏检查
     */
    @Suppress("DEPRECATION")
    fun isLandscape(context: Context): Boolean {
        // The application context is used for the window service whatever context is passed.
        val manager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowBounds = manager.currentWindowMetrics.bounds
            if (windowBounds.width() > windowBounds.height()) {
                return true
            }
        } else {
            val outMetrics = DisplayMetrics()
            manager.defaultDisplay.getRealMetrics(outMetrics)
            if (outMetrics.widthPixels > outMetrics.heightPixels) {
                return true
            }
        }
        // Equal width and height count as portrait.
        return false
    }

    /**
     * @param pxValue 以设备高分辨率为标准的px
     * @return 以设备低分辨率为标准的px
     */
    fun countTextSize(context: Context, pxValue: Float): Float {
        // Multiplies by the UI scale from ViewExtension, e.g. 30px with a scale of 0.5 gives 15px.
        return pxValue * ViewExtension.getUiScale(context)
    }
}
