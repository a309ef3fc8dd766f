/*
 * Checks that the application under test is an SdkApplication, and that launching the game records
 * that application and the launched activity in ContextUtil.
 */
package com.dradania.app

import com.pribenia.sdk.core.app.SdkApplication
import com.pribenia.sdk.core.util.ContextUtil
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsTheGameActivityUnderSdkApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SdkApplication)
        val activity = launchGame().get()
        // The very same instance is required, not merely an equal one.
        assertSame(app, ContextUtil.applicationContext)
        assertSame(activity, ContextUtil.gameActivity)
    }
}
