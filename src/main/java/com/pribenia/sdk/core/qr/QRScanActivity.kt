/*
 * Runs a full-screen camera activity that decodes QR codes and reports the outcome through the
 * static qrScanListener, which the caller sets before starting it. Decoded text arrives with
 * status 200, while the close button or destruction without a result sends -1 and "Cancel". Every
 * path clears the listener right after calling it. That keeps the finish() triggered by a result
 * from also producing a cancel in onDestroy, so the listener hears at most one callback.
 */
package com.pribenia.sdk.core.qr

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.CameraScan
import com.king.camera.scan.analyze.Analyzer
import com.king.zxing.BarcodeCameraScanActivity
import com.king.zxing.DecodeConfig
import com.king.zxing.DecodeFormatManager
import com.king.zxing.analyze.MultiFormatAnalyzer
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.ScreenUtil

class QRScanActivity: BarcodeCameraScanActivity() {
    companion object {
        var qrScanListener: QRScanListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Full screen is requested before the base class's onCreate runs.
        ScreenUtil.requestFullScreen(this)
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(ResourceUtil.findViewIdByName(this, "close")).setOnClickListener {
            qrScanListener?.onScanCallback(-1, "Cancel")
            qrScanListener = null
            finish()
        }
    }

    override fun initCameraScan(cameraScan: CameraScan<Result>) {
        // On API 28 and up the window may draw into the short-edge display cutout, letting the
        // preview reach the screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            this.window.attributes.also {
                it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = it
            }
        }
        super.initCameraScan(cameraScan)
        cameraScan.setPlayBeep(true)
    }

    override fun createAnalyzer(): Analyzer<Result> {
        val config = DecodeConfig()
        // Decoding is limited to QR hints and to a centred region sized by a 0.8 ratio, with no
        // vertical or horizontal offset.
        config.setHints(DecodeFormatManager.QR_CODE_HINTS)
            .setFullAreaScan(false)
            .setAreaRectRatio(0.8f)
            .setAreaRectVerticalOffset(0)
            .setAreaRectHorizontalOffset(0)
        return MultiFormatAnalyzer(config)
    }

    override fun getLayoutId(): Int {
        // The layout is looked up by name at runtime through ResourceUtil.
        return ResourceUtil.findLayoutIdByName(ContextUtil.getApplicationContext(), "activity_qrcode_scan")
    }

    override fun onScanResultCallback(result: AnalyzeResult<Result>) {
        // Analysis stops first so that no second frame can produce another result before the
        // activity finishes.
        cameraScan.setAnalyzeImage(false)
        qrScanListener?.onScanCallback(200, result.result.text)
        qrScanListener = null
        finish()
    }

    override fun onDestroy() {
        // Covers exits such as the back button; after a result or close the listener is already
        // null, so nothing is sent twice.
        qrScanListener?.onScanCallback(-1, "Cancel")
        qrScanListener = null
        super.onDestroy()
    }

    interface QRScanListener {
        fun onScanCallback(status: Int, data: String)
    }
}
