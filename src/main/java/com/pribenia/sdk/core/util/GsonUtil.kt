/*
 * Holds one shared Gson, built with HTML escaping off so characters such as < and & are written as
 * they are, and uses it for every read and write below.
 */
package com.pribenia.sdk.core.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

object GsonUtil {
    val gson: Gson
    init {
        val builder = GsonBuilder()
        builder.disableHtmlEscaping()
        gson = builder.create()
    }

    /**
     * The Type overload serves generic types; both overloads throw JsonSyntaxException on
     * malformed input.
     */
    @JvmStatic
    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String, classOfT: Type): T {
        return gson.fromJson(json, classOfT)
    }

    @JvmStatic
    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String, classOfT: Class<T>): T {
        return gson.fromJson(json, classOfT)
    }

    fun toJson(src: Any) : String {
        return gson.toJson(src)
    }
}
