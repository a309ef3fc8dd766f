package com.pribenia.oaid1

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.pribenia.sdk.core.oaid.InitOAIDCode
import com.pribenia.sdk.core.util.MJLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OAID through the 1.x form of the MSA SDK. The callback runs exactly once: from the SDK listener,
 * or with (false, null) when init returns an error code without calling the listener.
 */
object MJOAID1Util {

    fun initOaid(context: Context, callback: (supported: Boolean, oaid: String?) -> Unit) {
        val called = AtomicBoolean(false)
        val initCode = try {
            MdidSdkHelper.InitSdk(context, MJLog.IsLogEnable()) { isSupported, supplier ->
                if (called.compareAndSet(false, true)) {
                    callback(isSupported && supplier != null, supplier?.getOAID())
                }
            }
        } catch (e: Throwable) {
            MJLog.e(e, "初始化OAID SDK 1.x 失败!")
            InitOAIDCode.INIT_ERROR_SDK_CALL_ERROR.getCode()
        }
        val code = InitOAIDCode.fromCode(initCode)
        if (code != null) {
            MJLog.d("初始化OAID SDK 1.x 返回:" + code)
        } else {
            MJLog.e("初始化OAID SDK 1.x 返回未知代码:" + initCode)
        }
        // Only the synchronous and asynchronous OK codes leave the result to the listener.
        if (code != InitOAIDCode.INIT_INFO_RESULT_OK && code != InitOAIDCode.INIT_INFO_RESULT_DELAY) {
            if (called.compareAndSet(false, true)) {
                callback(false, null)
            }
        }
    }
}
