/*
 * Hosts the Unity player and adds SDK start-up steps. On creation it tries to copy a file from
 * internal storage into the app-specific external directory, then requests full-screen and shows a
 * splash view. On resume it lets the window draw into the display cutout, and after each focus
 * change it asks for full-screen again. Activity and permission results are passed on to the
 * application object as an SdkApplication.
 */
package com.dradania.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import com.pribenia.sdk.core.app.SdkApplication
import com.pribenia.sdk.core.ui.SplashView
import com.pribenia.sdk.core.util.ScreenUtil
import com.unity3d.player.UnityPlayerActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MJUnityActivity : UnityPlayerActivity()
{
    // 将内部存储中的文件复制到外部存储目录，成功返回 true。
    private fun copyInternalToExternal(context: Context, filename: String): Boolean
    {
        // Stays false unless the whole copy loop finishes without throwing, so a copy that stops
        // partway reports false.
        var result = false

        val inFile = File(context.filesDir, filename)

        if (!inFile.exists())
        {
            return false
        }

        // getExternalFilesDir(null) can return null when shared storage is not available.
        val outputPath = context.getExternalFilesDir(null)

        if (outputPath == null || !outputPath.exists())
        {
            // A null directory takes the elvis branch and returns false; an existing but absent
            // path is created with its parents by mkdirs.
            outputPath?.mkdirs() ?: return false
        }

        // The target has the same name as the source, and FileOutputStream overwrites any file
        // already there.
        val outFile = File(outputPath, filename)

        try
        {
            // use closes both streams even when read or write throws; the output stream closes
            // before the input stream.
            FileInputStream(inFile).use { ins ->
                FileOutputStream(outFile).use { outs ->
                    val buffer = ByteArray(1024)
                    var length: Int = -1

                    // read returns -1 at end of stream, which ends the loop; a 2500-byte file is
                    // written as 1024, 1024 and 452 bytes.
                    while (ins.read(buffer).also { length = it } > 0)
                    {
                        outs.write(buffer, 0, length)
                    }
                }
            }
            result = true
        }
        catch (e: Throwable)
        {
            //ignore
        }

        return result
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        try
        {
            // The Boolean result is ignored and any Throwable is swallowed, so a missing file or
            // failed copy never stops start-up.
            copyInternalToExternal(this, "internation.txt")
        }
        catch (t: Throwable) {

        }

        ScreenUtil.requestFullScreen(this)
        SplashView.showSplashView(this, object : SplashView.SplashFinishListener
        {
            override fun onFinish()
            {

            }
        })
    }

    override fun onStart()
    {
        super.onStart()
    }

    override fun onResume()
    {
        super.onResume()

        // Android 9, 允许全屏时使用挖孔区域。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes object is assigned back to window.attributes so the cutout mode takes
            // effect.
            window.attributes = lp
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
        // 延迟到当前处理消息完成时，再切换全屏模式。
        val activity = this
        // The focus check runs when the runnable fires, 200 ms later on the main looper, so
        // full-screen is skipped if focus was lost in between; each focus change posts its own
        // runnable.
        Handler(Looper.getMainLooper()).postDelayed({
            if (activity.hasWindowFocus())
            {
                ScreenUtil.requestFullScreen(activity)
            }
        }, 200)
    }


    override fun onPause()
    {
        super.onPause()
    }


    override fun onStop()
    {
        super.onStop()
    }

    override fun onDestroy()
    {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Results reach the SDK only when the Application is an SdkApplication; otherwise this
        // override does nothing with them.
        val application = getApplication()
        if(application is SdkApplication)
        {
            application.onActivityForResult(this, requestCode, resultCode, data)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, then the application is cast directly to SdkApplication without a type
        // check.
        val application = getApplication()
        (application as SdkApplication).onActivityPermissionResult(
            this,
            requestCode,
            permissions,
            grantResults
        )

    }
}
