/*
 * Wraps one private SharedPreferences file named by SP_FILE_NAME. It is reached through the
 * application context from ContextUtil, unless a caller passes its own Context. Plain getters fall
 * back to false, 0 or null. The nullable getters first check contains(), so an absent key yields
 * the caller's default, which may be null. Writes go through an editor and apply(), so the
 * in-memory values change at once and the disk write happens in the background. A null flag in
 * setBoolean, or a null value in setMap, removes the key.
 */
package com.pribenia.sdk.core.util

import android.content.Context

/**
 * desc   :  SharedPreference存取工具类
 */
object SharedPreferencesUtils {
    private const val SP_FILE_NAME = "GAME_SP"


    /***
     * 返回java boolean
     */
    @JvmStatic
    fun getBoolean(keyName: String): Boolean {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
            .getBoolean(keyName, false)
    }

    /***
     * 返回java Boolean
     */
    @JvmStatic
    fun getBoolean(keyName: String, defValue: Boolean?): Boolean? {
        // Checking contains() first lets a missing key return defValue while a stored key returns
        // its own value. For example, with nothing stored under "k", getBoolean("k", null) gives
        // null, but getBoolean("k") gives false.
        val sp = ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
        return if (sp.contains(keyName)) {
            ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(keyName, false)
        } else {
            defValue
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getString(context: Context, keyName: String, defValue: String? = null): String? {
        val sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE) ?: return defValue
        return sp.getString(keyName, defValue)
    }

    @JvmStatic
    fun getString(keyName: String): String? {
        return getString(ContextUtil.getApplicationContext(), keyName)
    }

    @JvmStatic
    fun getString(keyName: String, defValue: String? = null): String? {
        return getString(ContextUtil.getApplicationContext(), keyName, defValue)
    }

    @JvmStatic
    fun getInt(keyName: String): Int {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
            .getInt(keyName, 0)
    }

    @JvmStatic
    fun getInteger(keyName: String, defValue: Int?): Int? {
        // This uses the same presence check as the Boolean getter, so a stored 0 and a missing key
        // give different results here, whereas getInt returns 0 for both.
        val sp = ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
        return if (sp.contains(keyName)) {
            ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
                .getInt(keyName, 0)
        } else {
            defValue
        }
    }

    /***
     * 存 boolean， null 则是删除
     * @param keyName
     * @param flag
     */
    @JvmStatic
    fun setBoolean(keyName: String, flag: Boolean?) {
        // Removing the key instead of storing a value means a later getBoolean(keyName, def)
        // returns def again.
        if (flag == null) {
            ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
                .remove(keyName).apply()
        } else {
            ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(keyName, flag).apply()
        }
    }

    @JvmStatic
    fun setInt(keyName: String, value: Int) {
        ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
            .putInt(keyName, value).apply()
    }

    fun setString(context: Context?, keyName: String?, value: String?) {
        context!!.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit().putString(keyName, value).apply()
    }

    @JvmStatic
    fun setString(keyName: String, value: String?) {
        setString(ContextUtil.getApplicationContext(), keyName, value)
    }

    /**
     * Every entry goes into one editor that is applied once, so all the writes and removals in the
     * map land together.
     */
    fun setMap(map: Map<String, Any?>) {
        val editor = ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
        for ((key, value) in map) {
            // Int, Long and Float use their typed setters, and null removes the key. Every other
            // value is cast to String, so the map should hold only those types or null, or the
            // cast throws ClassCastException before anything is applied.
            when (value) {
                is Int -> {
                    editor.putInt(key, value)
                }
                is Long -> {
                    editor.putLong(key, value)
                }
                is Float -> {
                    editor.putFloat(key, value)
                }
                null -> {
                    editor.remove(key)
                }
                else -> {
                    editor.putString(key, value as String)
                }
            }
        }
        editor.apply()
    }

    @JvmStatic
    fun setLong(keyName: String, value: Long) {
        ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
            .putLong(keyName, value).apply()
    }

    /**
     * Returns 0 both when the key is absent and when 0 was stored; use contains() to tell these
     * apart.
     */
    fun getLong(keyName: String): Long {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
            .getLong(keyName, 0)
    }

    /**
     * 某个键是否存在
     *
     * @param keyName
     * @return
     */
    fun contains(keyName: String): Boolean {
        return ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)
            .contains(keyName)
    }

    @JvmStatic
    fun remove(keyName: String) {
        ContextUtil.getApplicationContext().getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit()
            .remove(keyName).apply()
    }
}
