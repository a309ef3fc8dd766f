/*
 * Resolves a config value by key in a fixed order. A SharedPreferences entry under "walle_" plus
 * the key wins, then the APK's Walle extra map, then the default. Empty strings count as absent.
 */
package com.pribenia.sdk.core.walle

import android.text.TextUtils
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils

/**
 * 兼容游戏修改项目逻辑
 */
object WalleHelper {

    fun getString(key: String, defaultValue: String?): String? {
        val walleChannelConfig = SharedPreferencesUtils.getString("walle_" + key, null)
        return if (walleChannelConfig.isNullOrEmpty()) {
            val gameChannelConfig = WalleChannelReader.get(ContextUtil.getApplicationContext(), key)
            if (!TextUtils.isEmpty(gameChannelConfig)) {
                gameChannelConfig
            } else defaultValue
        } else walleChannelConfig
    }

    fun getInt(key: String, defaultValue: Int?): Int? {
        val config = getString(key, null)
        // If the found value is not a decimal Int, toInt throws NumberFormatException.
        return if (config.isNullOrEmpty()) defaultValue else config.toInt()
    }
}
