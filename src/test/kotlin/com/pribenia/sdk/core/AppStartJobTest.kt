/*
 * Checks what SdkApplication and SplashView do around game start. The game activity gets
 * full-screen and cutout settings. A splash stays up until the game is ready or a time cap passes.
 * Lifecycle listeners receive created, result and permission events. internation.txt is copied
 * from internal to external files, and the apk of the running version is deleted. Time-based
 * checks advance the main looper clock by set amounts, testing both sides of each bound.
 */
package com.pribenia.sdk.core

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.dradania.app.launchGame
import com.pribenia.reli.ReLiUtil
import com.pribenia.reyun.ReyunUtil
import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.app.SdkApplication
import com.pribenia.sdk.core.ui.SplashView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartJobTest {
    private val app = RuntimeEnvironment.getApplication() as SdkApplication
    private val looper get() = shadowOf(Looper.getMainLooper())

    // SplashView keeps gameReady in static state: every test starts (and leaves) it false.
    private fun resetGameReady() =
        SplashView::class.java.getDeclaredField("gameReady").apply { isAccessible = true }.setBoolean(null, false)

    @Before fun setUp() = resetGameReady()
    @After fun tearDown() = resetGameReady()

    private fun splashOn(activity: Activity): View? =
        (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map(d::getChildAt).firstOrNull { it is SplashView } }

    @Test
    fun startShowsSplashUntilGameReadyCopiesInternationAndRunsArrayModules() {
        // The file is written before launch so that start-up finds it and copies it.
        File(app.filesDir, "internation.txt").writeText("zh-CN")
        val seen = mutableListOf<String>()
        // The listener is registered before launch so that it sees the created event.
        app.addGameLifecycleListener(object : IGameLifecycle {
            override fun onActivityCreated(activity: Activity) { seen += "created" }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) { seen += "result$requestCode" }
            override fun onActivityPermissionResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { seen += "perm$requestCode" }
        })
        // The modules named in sdk_game_lifecycle are the list's first entries, ahead of the one added here.
        val modules = (SdkApplication::class.java.getDeclaredField("gameLifecycles\$delegate")
            .apply { isAccessible = true }.get(app) as Lazy<*>).value as List<*>
        assertSame(ReLiUtil, modules[0]); assertSame(ReyunUtil, modules[1])

        val controller = launchGame()
        val activity = controller.get()
        // Only the created event has arrived at this point.
        assertEquals(listOf("created"), seen)
        assertEquals("zh-CN", File(app.getExternalFilesDir(null), "internation.txt").readText())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)

        val splash = splashOn(activity)!!
        looper.idleFor(Duration.ofMillis(3500))          // past the 2.5 s minimum and its fade-out, game not ready
        assertSame(activity.window.decorView, splash.parent)
        SplashView.onGameReady()
        looper.idleFor(Duration.ofMillis(600))           // before the 5 s cap
        // Once the game is ready, the splash leaves within 600 ms.
        assertNull(splash.parent)
        assertNull(splashOn(activity))

        // Regained focus re-requests full screen 200 ms later.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        controller.windowFocusChanged(true)
        looper.idleFor(Duration.ofMillis(150))
        // The flag is not yet back at 150 ms, but it is back by 250 ms, which brackets the 200 ms
        // delay.
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        activity.startActivityForResult(Intent("x.y"), 5)
        shadowOf(activity).receiveResult(Intent("x.y"), Activity.RESULT_OK, null)
        activity.onRequestPermissionsResult(7, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(0))
        // Listeners receive the forwarded activity result with request code 5 and the permission
        // result with code 7.
        assertEquals(listOf("created", "result5", "perm7"), seen)
    }

    @Test
    fun splashClosesAtItsCapAndAtOnceWhenTheGameIsReady() {
        // A plain Activity is used, so the splash timing is tested apart from the game activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var finished = 0
        val listener = object : SplashView.SplashFinishListener { override fun onFinish() { finished++ } }
        SplashView.showSplashView(activity, listener)
        val splash = splashOn(activity)!!
        looper.idleFor(Duration.ofMillis(4900))
        // The splash is still up at 4900 ms.
        assertEquals(0, finished)
        assertSame(activity.window.decorView, splash.parent)
        looper.idleFor(Duration.ofMillis(500))
        // By 5400 ms the cap has passed, so finish has run once and the view is removed.
        assertEquals(1, finished)
        assertNull(splash.parent)

        SplashView.onGameReady()
        SplashView.showSplashView(activity, listener)
        // With the game already ready, showSplashView calls finish at once and adds no view.
        assertEquals(2, finished)
        assertNull(splashOn(activity))
    }

    @Test
    fun startRemovesOnlyTheApkDownloadedForTheRunningVersion() {
        val dm = app.getSystemService(DownloadManager::class.java)!!
        // Two apks named after the package and versions 1 and 2 are written and enqueued with
        // DownloadManager.
        val apks = listOf(1, 2).map { ver ->
            File(app.getExternalFilesDir(null), "${app.packageName}_$ver.apk").apply { writeText("apk") }
                .also { dm.enqueue(DownloadManager.Request(Uri.parse("https://dl.invalid/$ver.apk")).setDestinationUri(Uri.fromFile(it))) }
        }
        // versionCode 1 is running: onCreate's clean-up removes its apk and keeps the newer one.
        SdkApplication::class.java.getDeclaredMethod("delUpdatedApk").apply { isAccessible = true }.invoke(app)
        assertEquals(listOf(false, true), apks.map { it.exists() })
    }
}
