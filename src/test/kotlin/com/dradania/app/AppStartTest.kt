package com.dradania.app

import android.os.Looper
import com.pribenia.sdk.core.app.SdkApplication
import com.pribenia.sdk.core.util.ContextUtil
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsTheGameActivityUnderSdkApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SdkApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MJUnityActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(app, ContextUtil.applicationContext)
        assertSame(activity, ContextUtil.gameActivity)
    }
}
