/*
 * Writes tagged logs that appear only when the system property debug.tag.mj.log reads D in either
 * case; the property is read once by reflection, and the answer is cached for the process. Each
 * level method checks that switch, then passes its text through buildMessage, which adds the
 * calling thread's id and a caller name taken from the current stack trace.
 */
package com.pribenia.sdk.core.util

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.Locale

object MJLog {
    /**
     * Null until the first IsLogEnable call; after that it holds the cached on/off answer, which
     * is never recomputed.
     */
    private var isOpenLog: Boolean? = null
    const val TAG = "[DRADANIA]"

    private val LOCK_OBJ = Any()

    /**
     * Calls android.os.SystemProperties.get through reflection because that class is hidden from
     * the public SDK; any failure is printed and def is returned.
     */
    private fun getStringInSystemProperties(
        context: Context,
        key: String,
        def: String,
    ): String {
        var value = def
        try {
            val classLoader = context.classLoader
            val clazz = classLoader.loadClass("android.os.SystemProperties")
            try {
                val getMethod = clazz.getMethod("get", String::class.java, String::class.java)
                val methodKey = key.toByteArray(StandardCharsets.UTF_8)
                val methodDef = def.toByteArray(StandardCharsets.UTF_8)
                value =
                    getMethod.invoke(
                        clazz,
                        String(methodKey, StandardCharsets.UTF_8),
                        String(methodDef, StandardCharsets.UTF_8),
                    ) as String
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    fun IsLogEnable(): Boolean {
        if (isOpenLog != null) {
            return isOpenLog as Boolean
        }
        // The null check above runs without the lock, so two first callers may both read the
        // property; the lock only serialises their writes, and both compute the same answer.
        synchronized(LOCK_OBJ) {
            val value =
                getStringInSystemProperties(
                    ContextUtil.applicationContext,
                    "debug.tag.mj.log",
                    "V",
                )
            // With the default V, an unset property leaves logging off; a value of d or D turns it
            // on.
            val savedValue = value?.uppercase(Locale.getDefault()) ?: ""
            isOpenLog = savedValue == "D"
        }
        return isOpenLog!!
    }

    fun i(msg: String) {
        if (IsLogEnable()) {
            Log.i(TAG, buildMessage(msg))
        }
    }

    fun d(msg: String) {
        if (IsLogEnable()) {
            Log.d(TAG, buildMessage(msg))
        }
    }

    fun e(msg: String) {
        if (IsLogEnable()) {
            Log.e(TAG, buildMessage(msg))
        }
    }

    @JvmStatic
    fun e(
        tr: Throwable?,
        msg: String,
    ) {
        if (IsLogEnable()) {
            Log.e(TAG, buildMessage(msg), tr)
        }
    }

    fun p(
        key: String,
        value: String,
    ) {
        if (IsLogEnable()) {
            Log.d(TAG, "" + buildMessage("$key=$value"))
        }
    }

    private fun buildMessage(msg: String): String {
        // Empty text is shown as the word null.
        val message: String = if (TextUtils.isEmpty(msg)) "null" else msg
        val caller: String
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        val stackTraceLength = stackTrace.size
        // Skip buildMessage and the log method that called it
        var i = 2
        while (true) {
            if (i >= stackTraceLength) {
                caller = "<unknown>"
                break
            }
            if (stackTrace[i]::class.java == MJLog::class.java) {
                i++
                continue
            } else {
                val callerClazzName = stackTrace[i].className
                // For a caller class com.x.Outer$Inner, this gives Outer$Inner, and the next line
                // gives Inner.
                val callerClassName = callerClazzName.substring(callerClazzName.lastIndexOf('.') + 1)
                val className = callerClassName.substring(callerClassName.lastIndexOf('$') + 1)
                caller = className + "." + stackTrace[i].methodName + ":" + stackTrace[i].lineNumber
                break
            }
        }
        var format = ""
        try {
            val logText =
                "---> " + message

            // Produces text such as [12] <Inner.run:40>: ---> hello, where 12 is the thread id.
            format =
                String.format(
                    Locale.US,
                    "[%s] <%s>: %s",
                    Thread.currentThread().id.toString(),
                    caller,
                    logText,
                )
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "" + e.message)
        }
        // Empty if formatting failed.
        return format
    }
}
