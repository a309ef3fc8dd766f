/*
 * Reads the Walle channel data embedded in the installed APK, locating the file through
 * ApplicationInfo.sourceDir. getChannelInfo and getChannelInfoMap hand that file to Walle's
 * ChannelReader. getChannel and the get operator narrow the result to the channel name or one
 * extra key. They return the caller's default or null when no APK path is known.
 */
package com.pribenia.sdk.core.walle

import android.content.Context
import android.text.TextUtils
import com.meituan.android.walle.ChannelInfo
import com.meituan.android.walle.ChannelReader
import java.io.File

object WalleChannelReader {
    /**
     * 获取渠道名，兼容未接入walle的情况
     *
     * @param context Context
     * @param defaultChannel
     * @return String
     */
    @JvmOverloads
    fun getChannel(context: Context, defaultChannel: String? = null): String? {
        val channel = getChannelInfo(context) ?: return defaultChannel
        return channel.getChannel()
    }

    fun getChannelInfo(context: Context): ChannelInfo? {
        val apkPath = getApkPath(context)
        return if (TextUtils.isEmpty(apkPath)) {
            null
        } else {
            ChannelReader.get(if (apkPath == null) null else File(apkPath))
        }
    }

    operator fun get(context: Context, key: String): String? {
        val channelInfoMap = getChannelInfoMap(context) ?: return null
        return channelInfoMap[key]
    }

    fun getChannelInfoMap(context: Context): Map<String, String>? {
        val apkPath = getApkPath(context)
        if (TextUtils.isEmpty(apkPath)) {
            return null
        }
        return ChannelReader.getMap(File(apkPath))
    }

    /**
     * Any Throwable raised while reading applicationInfo is swallowed and treated as having no
     * path.
     */
    private fun getApkPath(context: Context): String? {
        try {
            val appInfo = context.applicationInfo ?: return null
            return appInfo.sourceDir
        } catch (e: Throwable) {
        }
        return null
    }
}
