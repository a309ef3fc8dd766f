/*
 * Starts a QR scan for Unity after checking camera permission: status 1 opens the scanner, 2 shows
 * a toast and requests the permission, and 3 shows a toast and opens system settings. Each result
 * sent to Unity arrives as a qrScanCallback message carrying a status and data map. It uses -2 for
 * a denied request and -3 for a forbidden permission, while scanner results pass their own status
 * through unchanged.
 */
package com.dradania.qr

import android.Manifest
import android.content.Intent
import android.widget.Toast
import com.pribenia.sdk.core.permission.PermissionChecker
import com.pribenia.sdk.core.qr.QRScanActivity
import com.pribenia.sdk.core.util.ContextUtil
import com.dradania.util.UnityUtil

object QrUtil {

    @JvmStatic
    fun StartScan() {
        val result =
            PermissionChecker.check(ContextUtil.currentActivity, arrayOf(Manifest.permission.CAMERA))
        //已授权直接启动相机
        if (null != result[Manifest.permission.CAMERA] && result[Manifest.permission.CAMERA] == 1) {
            this.doScan()
        } else if (null != result[Manifest.permission.CAMERA] && result[Manifest.permission.CAMERA] == 2) { //未授权 请求权限
            Toast.makeText(
                ContextUtil.currentActivity,
                "打开相机权限才能使用扫描二维码功能。",
                Toast.LENGTH_LONG
            ).show()
            PermissionChecker.request(
                ContextUtil.currentActivity,
                arrayOf(Manifest.permission.CAMERA),
                object : PermissionChecker.PermissionListener {
                    override fun onPermissionCallback(results: MutableMap<String, Boolean>) {
                        if (results[Manifest.permission.CAMERA] == true) {
                            doScan()
                        } else {
                            var scanResult = HashMap<String, Any>()
                            scanResult["status"] = -2//拒绝权限
                            scanResult["data"] = ""
                            UnityUtil.sendMessageToUnity("qrScanCallback", scanResult)
                        }
                    }
                })
        } else if (null != result[Manifest.permission.CAMERA] && result[Manifest.permission.CAMERA] == 3) {// 禁止权限
            Toast.makeText(
                ContextUtil.currentActivity,
                "打开相机权限才能使用扫描二维码功能。",
                Toast.LENGTH_LONG
            ).show()
            // Unity gets status -3 right after settings are opened, without waiting for the user
            // to return.
            PermissionChecker.toPermissionSettings(ContextUtil.currentActivity)

            var scanResult = HashMap<String, Any>()
            scanResult["status"] = -3//禁止权限
            scanResult["data"] = ""
            UnityUtil.sendMessageToUnity("qrScanCallback", scanResult)
        }
    }

    private fun doScan() {
        // The listener is a class-level property of QRScanActivity and is assigned before
        // startActivity so the scanner can report back. Each call replaces whatever listener was
        // set before.
        QRScanActivity.qrScanListener = object : QRScanActivity.QRScanListener {
            override fun onScanCallback(status: Int, data: String) {
                var scanResult = HashMap<String, Any>()
                scanResult["status"] = status
                scanResult["data"] = data
                UnityUtil.sendMessageToUnity("qrScanCallback", scanResult)
            }
        }
        val intent = Intent(UnityUtil.currentActivity(), QRScanActivity::class.java)
        ContextUtil.currentActivity.startActivity(intent)
    }

}
