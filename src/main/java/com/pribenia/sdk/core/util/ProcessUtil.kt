/*
 * Resolves process names so callers can tell whether code is running in the app's main process.
 * getMainProcessName reads the declared application process name, getCurrentProcessName finds this
 * pid among ActivityManager's running processes, and isMainProcess compares an expected name with
 * the current one.
 */
package com.pribenia.sdk.core.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils

object ProcessUtil {

    fun getMainProcessName(context: Context?): String? {
        // A null context gives an empty string, and a blank declared name falls back to the
        // package name.
        if (context == null) return ""

        var ret: String? = ""
        try {
            ret = context.applicationContext.applicationInfo.processName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (ret.isNullOrBlank()) {
                ret = context.packageName
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }

    /**
     * @return 返回当前进程名称
     */
    fun getCurrentProcessName(context: Context): String? {
        try {
            val pid = Process.myPid()
            val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Returns null when this pid is not listed or when the lookup throws.
            val runningAppProcesses = activityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                for (process in runningAppProcesses) {
                    if (process != null && process.pid == pid) {
                        return process.processName
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * @param context:          上下文
     * @param mainProcessName   要判断的进程名称（eg：com.android.test:push）
     * @return 是否为主进程
     */
    fun isMainProcess(context: Context, mainProcessName: String?): Boolean {
        // An empty expected name or an unresolved current name both count as the main process, so
        // a failed lookup never excludes a caller.
        if (TextUtils.isEmpty(mainProcessName)) return true

        val currentProcessName = getCurrentProcessName(context.applicationContext)
        return TextUtils.isEmpty(currentProcessName) || mainProcessName == currentProcessName
    }
}
