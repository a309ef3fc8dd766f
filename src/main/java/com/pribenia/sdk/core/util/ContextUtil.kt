/*
 * Keeps the application context, the activity taken as current, the activity flagged as the game
 * activity, and a hashCode-keyed map of weakly held activities. exitGame uses that map to finish
 * all activities. Lifecycle code feeds it through addActivity and destroyActivity. The lateinit
 * properties throw if read before they are set, so callers can check the isInitialized flags
 * first.
 */
package com.pribenia.sdk.core.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.collection.ArrayMap
import com.pribenia.sdk.core.app.SdkApplication
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode

object ContextUtil {

    /**
     * The Java names are changed so the property accessors do not clash with the explicit
     * getApplicationContext and setApplicationContext functions below.
     */
    @get:JvmName("applicationContextValue") @set:JvmName("applicationContextValue")
    lateinit var applicationContext: SdkApplication

    // 维护Activity 的Map
    private val mActivityMap: ArrayMap<Int, WeakReference<Activity>> by lazy(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    ) {
        // Created on first use under a lock; weak references let finished activities be collected
        // while they are still listed.
        return@lazy ArrayMap()
    }
    /**
     * Only the getter is renamed, because only getCurrentActivity is declared below.
     */
    @get:JvmName("currentActivityValue")
    lateinit var currentActivity: Activity
    @get:JvmName("gameActivityValue")
    lateinit var gameActivity: Activity

    // The call forms of the three properties
    fun getApplicationContext() = applicationContext
    fun setApplicationContext(context: SdkApplication) { applicationContext = context }
    fun getCurrentActivity() = currentActivity
    fun getGameActivity() = gameActivity

    // 程序是否在前台运行
    val isAppOnForeground: Boolean
        get() { // Returns a list of application processes that are running on the device
            // Finds the process named after the package and counts the app as on the foreground
            // when that process has foreground or visible importance.
            val activityManager = applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val packageName = applicationContext.packageName
            val appProcesses = activityManager.runningAppProcesses
            for (appProcess in appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName == packageName) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND ||
                            appProcess.importance == ActivityManager.
                            RunningAppProcessInfo.IMPORTANCE_VISIBLE
                }
            }
            // No process with the package name gives false.
            return false
        }
    val isCurrentActivityInitialized: Boolean
        get() = ::currentActivity.isInitialized
    val isGameActivityInitialized: Boolean
        get() = ::gameActivity.isInitialized

    fun removeActivity(activity: Activity) {
        // Entries are keyed by hashCode, so removal works with the same instance that was added.
        if (mActivityMap.containsKey(activity.hashCode())) {
            mActivityMap.remove(activity.hashCode())
        }
    }

    @JvmStatic
    fun addActivity(activity: Activity, onResume: Boolean) {
        // A finishing activity is neither made current nor recorded.
        if (activity.isFinishing) {
            return
        }
        // If another activity is already current and this one is not yet top of the task list, it
        // becomes current only if it is top 150 ms later. The first activity becomes current at
        // once.
        if (isCurrentActivityInitialized &&
            !isActivityTop(activity.javaClass, activity)
        ) {
            RunnableHandler.postDelayed({
                if (isActivityTop(activity.javaClass, activity)) {
                    currentActivity = activity
                }
            }, 150)
        } else {
            currentActivity = activity
        }
        // The game activity is picked by its intent action or by a boolean meta-data flag.
        if (activity.intent != null &&
            (
                    activity.intent.action == "com.pribenia.action.main" ||
                            ResourceUtil.getActivityBooleanMetaData(activity, "mega.MainActivity")
                    )
        ) {
            gameActivity = activity
        }
        // Keeps the first entry for each hashCode.
        if (!mActivityMap.containsKey(activity.hashCode())) {
            mActivityMap[activity.hashCode()] = WeakReference(activity)
        }
    }

    private fun isActivityTop(cls: Class<*>, context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = activityManager.getRunningTasks(1)
        if (taskList.isNotEmpty()) {
            // A missing top activity makes the comparison false.
            return taskList[0].topActivity?.className.equals(cls.name)
        }
        return false
    }

    // 关闭全部Activity
    @JvmStatic
    fun exitGame() {
        // Finishes every listed activity that is still alive and not finishing; entries stay in
        // the map.
        if (!mActivityMap.isEmpty()) {
            for ((_, value) in mActivityMap) {
                val activity = value.get()
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }
        }
        // After 360 ms the process is ended; the exception is reached only if exit returns.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                System.exit(0)
                throw java.lang.RuntimeException(
                    "System.exit returned normally, while it was supposed to halt JVM."
                )
            }, 360
        )
    }

    fun destroyActivity(activity: Activity) {
        removeActivity(activity)
    }

    fun onActivityPaused(activity: Activity) {
    }

    fun onActivityResume(activity: Activity) {
    }
}
