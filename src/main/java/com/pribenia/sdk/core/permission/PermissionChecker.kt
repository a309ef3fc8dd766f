/*
 * Routes runtime permission requests back to the listener that asked for them and remembers past
 * denials. request() takes a fresh request code from a counter, stores the listener and the
 * requested permissions under that code, then asks the system. The host activity must forward its
 * onRequestPermissionsResult here. That method builds the per-permission map, records each denial
 * in shared preferences, calls the listener once and drops both stored entries. check() reads
 * those recorded denials to tell a permission that can still be asked for from one the user has
 * blocked.
 */
package com.pribenia.sdk.core.permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.collection.ArrayMap
import androidx.core.app.ActivityCompat
import com.pribenia.sdk.core.util.SharedPreferencesUtils
import java.util.concurrent.atomic.AtomicInteger

object PermissionChecker {

    /**
     * Joined with a permission name, this forms the preferences key that says whether the last
     * result for that permission was a denial.
     */
    private const val KEY_PERMISSION_REJECT_PRE = "KEY_PERMISSION_REJECT_"

    /** 权限回调 **/
    interface PermissionListener {
        fun onPermissionCallback(results: MutableMap<String, Boolean>)
    }

    /**
     * getAndIncrement gives each request its own code, so the first call gets 15000 and the next
     * gets 15001.
     */
    private val activityRequestCode = AtomicInteger(15000)
    private val requesters: MutableMap<Int, PermissionListener> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        mutableMapOf()
    }

    /**
     * Keyed by the same request code as requesters. Entries are written together in request and
     * removed together once the result arrives.
     */
    private val requestPermissions: MutableMap<Int, Array<String>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        mutableMapOf()
    }

    /**
     * 检查权限
     * @return 各权限状态：1已授权，2可再次请求，3已拒绝且不再提示
     */
    fun check(activity: Activity, permissions: Array<String>): Map<String, Int> {
        val results = mutableMapOf<String, Int>()
        // Example: a granted permission maps to 1. One not granted and never recorded as denied
        // maps to 2. One recorded as denied, for which the system no longer offers a rationale,
        // maps to 3.
        for (i in permissions.indices) {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(activity, permissions[i])
                == androidx.core.content.PermissionChecker.PERMISSION_GRANTED
            ) {
                results[permissions[i]] = 1
            } else if (shouldShowRequestPermissionRationale(activity, permissions[i])) {
                results[permissions[i]] = 2
            } else {
                results[permissions[i]] = 3
            }
        }
        return results
    }

    /** 发出权限请求 **/
    fun request(activity: Activity, permissions: Array<String>, requester: PermissionListener) {
        val requestCode = activityRequestCode.getAndIncrement()
        requesters[requestCode] = requester
        requestPermissions[requestCode] = permissions
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Codes this object did not issue are ignored, so the activity can forward every result
        // here.
        if (requesters.containsKey(requestCode)) {
            val results = ArrayMap<String, Boolean>()
            // Every requested permission starts as false, so any permission absent from the system
            // arrays still shows up as not granted.
            requestPermissions[requestCode]!!.forEach {
                results[it] = false
            }
            for (i in permissions.indices) {
                results[permissions[i]] = grantResults[i] == PackageManager.PERMISSION_GRANTED
                // Stores true for a denial and false for a grant, so a later grant clears the flag
                // that check relies on.
                SharedPreferencesUtils.setBoolean(
                    KEY_PERMISSION_REJECT_PRE + permissions[i],
                    results[permissions[i]] == false
                )
            }
            // The listener is called before the entries are removed, and it is called only once
            // per request code.
            requesters[requestCode]!!.onPermissionCallback(results)
            requesters.remove(requestCode)
            requestPermissions.remove(requestCode)
        }
    }

    /** 跳转系统权限设置页面 **/
    fun toPermissionSettings(activity: Activity) {
        // Opens this app's details page in system settings, where a blocked permission can be
        // turned on by hand.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + activity.packageName)
        activity.startActivity(intent)
    }

    /**
     * Returns true when no denial has been recorded, as on a first request, or when the system
     * says a rationale should be shown. It returns false only when a recorded denial meets a
     * system that no longer offers the rationale.
     */
    private fun shouldShowRequestPermissionRationale(activity: Activity, denyPermission: String): Boolean {
        val denied = SharedPreferencesUtils.getBoolean(
            KEY_PERMISSION_REJECT_PRE + denyPermission,
            false
        )!!
        return (!denied) || ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            denyPermission
        )
    }
}
