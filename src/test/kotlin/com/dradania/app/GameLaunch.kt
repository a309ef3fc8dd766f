package com.dradania.app

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the game as the launcher does (the manifest's launch intent, set up to resumed), then runs the main looper. */
fun launchGame(): ActivityController<MJUnityActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MJUnityActivity::class.java, launch).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}
