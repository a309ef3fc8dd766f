/*
 * Declares the application and activity events that SdkApplication forwards to its listeners;
 * every method has an empty default body, so an implementation overrides only the events it needs.
 */
package com.pribenia.sdk.core.app

import android.app.Activity
import android.app.Application
import android.content.Intent

interface IGameLifecycle {
    fun onApplicationCreate(application: Application) {

    }

    fun onActivityCreated(activity: Activity) {

    }
    fun onActivityResumed(activity: Activity) {

    }
    fun onActivityStopped(activity: Activity) {

    }
    fun onActivityPaused(activity: Activity) {

    }
    fun onActivityDestroyed(activity: Activity) {

    }
    fun onActivityStarted(activity: Activity) {

    }
    /**
     * Called from SdkApplication.onActivityForResult over a copy of the list, so an implementation
     * may remove itself here.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }
    fun onActivityPermissionResult(
        activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {

    }
}
