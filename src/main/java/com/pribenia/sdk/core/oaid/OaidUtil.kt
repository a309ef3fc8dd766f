/*
 * Obtains the device OAID and hands it to one waiting listener. initOAID takes a 1.x path through
 * MJOAID1Util when the metadata "mj_oaid_ver" is 1. Otherwise it takes a 2.x path: it loads the
 * certificate, calls MdidSdkHelper.InitCert, then InitSdk, and may request OAID permission. Each
 * branch ends in onSuccess or onFailed, which record the outcome in oaid and oaidFailed, persist
 * the OAID and notify the listener. setOAIDListener answers at once if the outcome is already
 * known; otherwise it stores the listener until then.
 */
package com.pribenia.sdk.core.oaid

import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IPermissionCallbackListener
import com.pribenia.oaid1.MJOAID1Util
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MD5Util
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils

object OaidUtil {

    /**
     * Set by onFailed and cleared only by an accepted onSuccess. While set, setOAIDListener
     * answers false even if an OAID was stored earlier.
     */
    private var oaidFailed: Boolean = false
    /**
     * Start time for the elapsed milliseconds logged by onSuccess and onFailed.
     */
    private var startNanoTime: Long = 0L
    /**
     * Lets the 2.x certificate and SDK init run at most once. It is cleared only after a non-empty
     * certificate loads, so a call made while the certificate was missing is retried on the next
     * initOAID.
     */
    private var firstTime = true
    /**
     * Holds a single pending listener. A second call before the outcome replaces the first, which
     * is then never called.
     */
    private var oaidListener: OAIDListener? = null
    private var oaid: String? = null

    fun setOAIDListener(oaidListener: OAIDListener) {
        if (oaidFailed) {
            oaidListener.onResult(false, null)
        } else {
            if (!oaid.isNullOrEmpty()) {
                oaidListener.onResult(true, oaid)
            } else {
                this.oaidListener = oaidListener
            }
        }
    }

    fun initOAID() {
        // The 1.x path has no firstTime guard, so each call restarts the 1.x init and its timer.
        if (ResourceUtil.getApplicationIntMetaData("mj_oaid_ver") == 1)//1.x的oaid版本
        {
            MJLog.d("------------------oaid 1.x------------------")
            startNanoTime = System.nanoTime()
            MJOAID1Util.initOaid(ContextUtil.getApplicationContext()) { isSupported, oaid ->
                if (isSupported && oaid != null) {
                    onSuccess(oaid)
                } else {
                    onFailed()
                }
            }

        } else {
            MJLog.d("------------------oaid 2.x------------------")
            val activity = ContextUtil.getCurrentActivity()
            val appCertPem = OaidCertUtil.loadPemFile()
            // 开始初始化 OAID SDK
            if (firstTime) {
                if (appCertPem.isNotEmpty()) {
                    firstTime = false

                    startNanoTime = System.nanoTime()
                    var success = false
                    try {
                        // An exception from InitCert is logged and then handled like a false
                        // return.
                        success = MdidSdkHelper.InitCert(activity, appCertPem)
                    } catch (e: Throwable) {
                        MJLog.e(e, "初始化OAID证书失败!")
                    }
                    if (!success) {
                        onFailed()
                        return
                    }
                    // 开始初始化 OAID SDK
                    val initCode = MdidSdkHelper.InitSdk(
                        activity,
                        MJLog.IsLogEnable(),
                        true,
                        false,
                        false
                    ) { supplier ->

                        if (supplier.isSupported()) {
                            if (supplier.isLimited()) { //设备厂商对oaid获取做了限制的，需要请求oaid动态权限
                                if (supplier.isSupportRequestOAIDPermission()) {
                                    // A grant reads the OAID from the supplier. Denial and "ask
                                    // again" both end in onFailed.
                                    MdidSdkHelper.requestOAIDPermission(activity, object : IPermissionCallbackListener {

                                        override fun onGranted(permissions: Array<out String>) {
                                            onSuccess(supplier.getOAID())

                                        }


                                        override fun onDenied(permissions: MutableList<String>) {

                                            MJLog.d("OAID SDK 获取授权失败")
                                            onFailed()
                                        }

                                        override fun onAskAgain(permissions: MutableList<String>) {

                                            MJLog.d("OAID SDK 获取授权失败，并且禁止再次询问")
                                            onFailed()
                                        }
                                    }
                                    )
                                } else {

                                    MJLog.d("OAID SDK 设备限制了oaid的获取，并且不支持请求oaid权限功能")
                                    onFailed()
                                }
                            } else {

                                onSuccess(supplier.getOAID())
                            }
                        } else {

                            MJLog.d("OAID SDK 设备不支持获取oaid")
                            onFailed()
                        }
                    }
                    // InitSdk has returned its status code, while the OAID itself arrives only
                    // through the supplier lambda above. Only OK and DELAY leave the outcome to
                    // that lambda; every other known code, and any unknown one, calls onFailed.
                    val code = InitOAIDCode.fromCode(initCode)
                    if (code != null) {
                        MJLog.d("初始化OAID SDK 返回:" + code)
                        if (code == InitOAIDCode.INIT_ERROR_CERT_ERROR) {

                            onFailed()
                        } else if (code == InitOAIDCode.INIT_INFO_RESULT_OK || code == InitOAIDCode.INIT_INFO_RESULT_DELAY) {

                            // 初始化成功，结果由回调返回
                        } else {

                            onFailed()
                        }
                    } else {
                        MJLog.e("初始化OAID SDK 返回未知代码:" + initCode)

                        onFailed()
                    }
                } else {
                    // No certificate, or one that fails to parse or is out of its dates
                    onFailed()
                }
            }
        }
    }

    /**
     * Elapsed time is (now − start) / 1,000,000 ms; for example, 25,000,000 ns logs 25.0ms. The
     * listener is called once and cleared, while oaidFailed stays set for later setOAIDListener
     * calls.
     */
    internal fun onFailed() {
        MJLog.d("获取OAID失败 耗时:${((System.nanoTime() - startNanoTime) / 1000000f)}ms")
        oaidFailed = true
        if (oaidListener != null) {
            oaidListener?.onResult(false, null)
        }
        oaidListener = null
    }

    internal fun onSuccess(oaid: String) {
        MJLog.d("获取OAID成功 耗时:${((System.nanoTime() - startNanoTime) / 1000000f)}ms")
        MJLog.d("OAID:${oaid}")
        // Empty or all-zero values change nothing: no state is written and the listener stays
        // pending.
        if (oaid.isNotEmpty() && oaid != "00000000-0000-0000-0000-000000000000") {
            this.oaid = oaid
            SharedPreferencesUtils.setString("oaid", this.oaid)
            // "did" is written only when absent, so later successes do not replace the MD5 hex
            // stored from the first accepted OAID.
            val did = SharedPreferencesUtils.getString("did", null)
            if (did.isNullOrEmpty()) {
                SharedPreferencesUtils.setString("did", MD5Util.md5Hex(this.oaid!!))
            }
            oaidFailed = false
            if (oaidListener != null) {
                oaidListener?.onResult(true, this.oaid)
            }
            oaidListener = null
        }
    }
}
