package com.dradania.app

import android.os.Looper
import com.pribenia.sdk.core.util.ContextUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the game as the launcher does (the manifest's launch intent, set up to resumed), makes it
 * ContextUtil's current activity (Robolectric reports no running task, so ContextUtil would keep an
 * earlier test's activity), then runs the main looper.
 */
fun launchGame(): ActivityController<MJUnityActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MJUnityActivity::class.java, launch).setup()
        .also { ContextUtil.currentActivity = it.get(); shadowOf(Looper.getMainLooper()).idle() }
}
