package com.pribenia.sdk.core.util

import android.content.pm.PackageManager

object AppUtil {

    /**
     * 检查某个应用是否已安装
     *
     * @param packageName 应用的包名
     * @return {@code true}: 已安装
     * {@code false}: 未安装
     */
    fun isAppInstalled(packageName: String): Boolean {
        val packageManager: PackageManager = ContextUtil.applicationContext.packageManager
        // GET_ACTIVITIES also asks for activity info. Any failure, including an unknown package,
        // returns false.
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }
}
