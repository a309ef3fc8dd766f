/*
 * Shows a download progress overlay on top of the current activity's decor view and keeps its
 * percentage, sizes and speed up to date. show() must run first. It removes any earlier overlay,
 * inflates and attaches the layout, keeps weak references to its views and resets the speed
 * tracking. After that, updateProgress() can be called repeatedly, and hide() detaches the
 * overlay. All view work is posted to the UI thread. The button runs the finish callback once the
 * download is complete; otherwise it sends the user to the home screen while the download goes on.
 */
package com.pribenia.sdk.core.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.RunnableHandler
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.ceil

/**
 * 更新进度 View
 */
object MJUpdateProgressView {

    /**
     * These lateinit fields are only set by show, so updateProgress must not be called before
     * show.
     */
    lateinit var viewWR: WeakReference<View>
    lateinit var progressBarWR: WeakReference<ProgressBar>
    lateinit var progressInfoWR: WeakReference<TextView>
    lateinit var sizeInfoWR: WeakReference<TextView>
    lateinit var opBtnWR: WeakReference<Button>

    /**
     * Also acts as a flag: 0 means no overlay is currently attached, and hide checks it.
     */
    var startUpdateTime = 0L
    var lastUpdateTime = 0L// 毫秒时间戳
    var lastSize = 0L// 上一回的进度

    var speed = ""

    var finished = false

    fun show(curSize: Long, totalSize: Long, onFinished: () -> Unit) {
        RunnableHandler.runOnUiThread {
            // Removing any previous overlay first keeps repeated show calls from stacking views.
            MJUpdateProgressView.hide()
            val inflater = ContextUtil.getCurrentActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val decorView = ContextUtil.getCurrentActivity().window.decorView as ViewGroup
            val view = inflater.inflate(
                ResourceUtil.findLayoutIdByName(ContextUtil.getCurrentActivity(),"mj_layout_dowanload_progress"),
                decorView,
                false
            )
            decorView.addView(view)
            viewWR = WeakReference(view)
            progressBarWR =
                WeakReference(view.findViewById(ResourceUtil.findViewIdByName(ContextUtil.getCurrentActivity(),"progressBar")))
            progressInfoWR =
                WeakReference(view.findViewById(ResourceUtil.findViewIdByName(ContextUtil.getCurrentActivity(),"progressInfo")))
            sizeInfoWR = WeakReference(view.findViewById(ResourceUtil.findViewIdByName(ContextUtil.getCurrentActivity(),"sizeInfo")))
            opBtnWR = WeakReference(view.findViewById(ResourceUtil.findViewIdByName(ContextUtil.getCurrentActivity(),"opBtn")))

            startUpdateTime = System.currentTimeMillis()
            lastUpdateTime = System.currentTimeMillis()
            lastSize = curSize
            speed = ""

            updateProgress(curSize, totalSize)
            opBtnWR.get()?.setOnClickListener {
                if (finished) {
                    onFinished()
                } else {
                    val intent = Intent()
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_HOME)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    ContextUtil.getCurrentActivity().startActivity(intent)
                }
            }
        }
    }

    fun updateProgress(curSize: Long, totalSize: Long) {
        RunnableHandler.runOnUiThread {
            // The button reads "开始安装" once curSize reaches or passes totalSize; before that it
            // reads "后台更新".
            finished = curSize >= totalSize
            if (finished) {
                opBtnWR.get()?.text = "开始安装"
            } else {
                opBtnWR.get()?.text = "后台更新"
            }
            sizeInfoWR.get()?.text = "${toFriendlySize(curSize)}/${toFriendlySize(totalSize)}"

            // Example: 1,500,000 of 3,000,000 bytes gives 50. Because of ceil, even 1 byte out of
            // 3,000,000 shows as 1.
            val curProgress = ceil((curSize) * 1.0 / (totalSize) * 100).toInt()
            progressBarWR.get()?.progress = curProgress
            // Speed is recalculated only when bytes have advanced; otherwise the previous speed
            // text stays.
            if (curSize > lastSize) {
                // At completion the speed is averaged over the whole time since show, so 3,000,000
                // bytes in 6 s gives "488.28 KB". Otherwise it uses the change since the last
                // update, so 200,000 bytes in 0.5 s gives "390.63 KB".
                if (curSize == totalSize) {
                    val costTime = (System.currentTimeMillis() - startUpdateTime).div(1000.0)
                    speed = toFriendlySize(ceil((totalSize).div(costTime)).toLong())
                } else {
                    val costTime = (System.currentTimeMillis() - lastUpdateTime).div(1000.0)
                    speed = toFriendlySize(
                        ceil((curSize - lastSize) * 1.0 / (costTime)).toLong()
                    )
                }
                lastUpdateTime = System.currentTimeMillis()
                lastSize = curSize
            }
            // Produces text such as "50%(390.63 KB/s)".
            progressInfoWR.get()?.text = "$curProgress%(${speed}/s)"
        }
    }

    private fun toFriendlySize(byteSize: Long): String {
        // Thresholds are decimal but the divisors are 1024, so 999,999 becomes "976.56 KB" and
        // 1,000,000 becomes "0.95 MB".
        return if (byteSize < 1000000L) {
            String.format(Locale.getDefault(), "%.2f KB", byteSize / 1024.0)
        } else if (byteSize < 1000000000L) {
            String.format(Locale.getDefault(), "%.2f MB", byteSize / 1024.0 / 1024)
        } else {
            String.format(Locale.getDefault(), "%.2f GB", byteSize / 1024.0 / 1024 / 1024)
        }
    }

    fun hide() {
        // finished is reset even when no overlay is showing.
        finished = false
        if (startUpdateTime == 0L) {
            return
        }
        startUpdateTime = 0L
        lastUpdateTime = 0L
        progressBarWR.clear()
        progressInfoWR.clear()
        sizeInfoWR.clear()
        // The parent may already be null if the view was detached elsewhere, and then nothing is
        // removed.
        viewWR.get()?.also {
            val decorView = (it.parent as (ViewGroup?))
            decorView?.removeView(it)
        }
        viewWR.clear()
    }
}
