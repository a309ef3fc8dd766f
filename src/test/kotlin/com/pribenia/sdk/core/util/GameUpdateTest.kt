/*
 * Drives MJUpdateGameUtil.updateGame, and MJTapMgr.updateGame once, with JSON carrying a url and a
 * version. For a link with a hygid parameter, it checks whether a store app or the browser is
 * opened. Otherwise it checks that the versioned apk is enqueued with DownloadManager, that
 * polling shows progress in the update dialog, and that an install through the FileProvider is
 * started. Each test launches the game activity whose window holds the dialog, marks external
 * storage as mounted and clears earlier started intents. Polling continues while
 * MJUpdateGameUtil.downloading is true, so tests idle the main looper while they wait, and @After
 * turns the flag off.
 */
package com.pribenia.sdk.core.util

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.dradania.app.launchGame
import com.pribenia.tap.MJTapMgr
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class GameUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun launch() {
        activity = launchGame().get()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Cleared so that started() sees only intents launched by this test.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun stopPolling() {
        if (MJUpdateGameUtil.downloading) {
            // Turning the flag off stops the poller, and the pause gives it time to notice before
            // the next test begins.
            MJUpdateGameUtil.downloading = false
            Thread.sleep(200)
        }
    }

    /**
     * Registers a viewer for ACTION_VIEW on the url so that the intent resolves.
     */
    private fun resolvable(url: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "viewer.V" } })

    private fun started() = shadowOf(app).nextStartedActivity

    private fun text(id: String) =
        activity.window.decorView.findViewById<TextView>(app.resources.getIdentifier(id, "id", app.packageName))!!.text.toString()

    /**
     * Waits up to 5 seconds, idling the main looper between checks, then idles once more so that
     * UI updates posted at the last moment are applied.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hygidLinkOpensTheStoreAppWhenInstalledElseTheBrowser() {
        val url = "http://dl.invalid/game?hygid=123"
        val store = "hykb://openTopic?type=gamedetail&gameId=123"
        resolvable(url)
        resolvable(store)
        // With the store package not installed, the url itself is opened.
        MJUpdateGameUtil.updateGame("""{"url":"$url","ver":"2"}""")
        assertEquals(url, started()?.dataString)
        // Once the store package is installed, the same link opens its game page, using the hygid
        // value as gameId.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.xmcy.hykb" })
        MJUpdateGameUtil.updateGame("""{"url":"$url","ver":"2"}""")
        assertEquals(store, started()?.dataString)
    }

    @Test
    fun tapTapUpdateCancelFallsBackToTheGamesOwnUpdate() {
        val url = "http://dl.invalid/tap?hygid=7"
        resolvable(url)
        MJTapMgr.updateGame("""{"url":"$url","ver":"2"}""")
        assertEquals(url, started()?.dataString)
    }

    @Test
    fun newVersionDownloadsWithProgressThenInstallsThroughFileProvider() {
        val url = "http://dl.invalid/game.apk"
        // A url without hygid starts a download for version 5.
        MJUpdateGameUtil.updateGame("""{"url":"$url","ver":"5"}""")
        val dm = app.getSystemService(DownloadManager::class.java)!!
        assertEquals(1, shadowOf(dm).requestCount)
        val id = dm.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndex(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        // The apk is named after the package and the version, inside external files.
        val apk = File(app.getExternalFilesDir(null), "com.lorrobex.crosscore_5.apk")
        assertEquals(url, request.uri.toString())
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("application/vnd.android.package-archive", request.mimeType)

        // These are the texts shown before the shadow reports any sizes.
        waitFor { text("opBtn") == "后台更新" }
        assertEquals("后台更新", text("opBtn"))
        assertEquals("0.00 KB/1.90 GB", text("sizeInfo"))
        // With 512 of 1024 bytes done, the sizes read in KB with two decimals and the progress
        // reads 50%.
        request.totalSize = 1024
        request.bytesSoFar = 512
        waitFor { text("sizeInfo") == "0.50 KB/1.00 KB" }
        assertEquals("0.50 KB/1.00 KB", text("sizeInfo"))
        assertEquals("50%", text("progressInfo").substringBefore("("))

        // Growing the file to 10 MB keeps it out of the small-apk case that
        // downloadedApkUnder10MbOpensTheUrlInstead covers.
        RandomAccessFile(apk, "rw").use { it.setLength(10L * 1024 * 1024) }
        request.bytesSoFar = 1024
        // On success, polling stops, the button is relabelled, progress shows 100% and the install
        // intent is started.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertFalse(MJUpdateGameUtil.downloading)
        assertEquals("开始安装", text("opBtn"))
        assertEquals("100%", text("progressInfo").substringBefore("("))
        val install = started()!!
        // The install uri goes through the FileProvider authority and its external_files path,
        // with the apk MIME type.
        assertEquals("content://com.lorrobex.crosscore.fileprovider/external_files/${apk.name}", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun pollingFollowsItsOwnDownloadAndEndsWhenItFails() {
        val dm = app.getSystemService(DownloadManager::class.java)!!
        // An unrelated download is enqueued first, so the game's own request gets the id older +
        // 1.
        val older = dm.enqueue(DownloadManager.Request(Uri.parse("http://dl.invalid/other.apk")) // still pending
            .setDestinationUri(Uri.fromFile(File(app.getExternalFilesDir(null), "other.apk"))))
        MJUpdateGameUtil.updateGame("""{"url":"http://dl.invalid/game.apk","ver":"7"}""")
        // Failing only the game's request ends polling, even though the older request is still
        // pending.
        shadowOf(shadowOf(dm).getRequest(older + 1)).status = DownloadManager.STATUS_FAILED
        waitFor { !MJUpdateGameUtil.downloading }
        assertFalse(MJUpdateGameUtil.downloading)
        MJUpdateGameUtil.updateGame("""{"url":"http://dl.invalid/game.apk","ver":"7"}""")
        // The later update enqueues again, making three requests in total.
        assertEquals(3, shadowOf(dm).requestCount)
    }

    @Test
    fun downloadedApkUnder10MbOpensTheUrlInstead() {
        val url = "http://dl.invalid/small.apk"
        // A 1 KB apk for version 6 already exists, below the 10 MB threshold.
        val apk = File(app.getExternalFilesDir(null), "com.lorrobex.crosscore_6.apk").apply { writeBytes(ByteArray(1024)) }
        val dm = app.getSystemService(DownloadManager::class.java)!!
        // version 60's apk is listed first and is not version 6's
        val other = File(app.getExternalFilesDir(null), "com.lorrobex.crosscore_60.apk").apply { writeBytes(ByteArray(1024)) }
        dm.enqueue(DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(other)))
        dm.enqueue(DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(apk)))
        resolvable(url)
        // updateGame deletes version 6's small apk and opens the url without enqueuing anything,
        // and the version 60 file stays.
        MJUpdateGameUtil.updateGame("""{"url":"$url","ver":"6"}""")
        assertEquals(url, started()?.dataString)
        assertFalse(apk.exists())
        assertTrue(other.exists())
        // Only the two enqueues made above, so no new download was requested.
        assertEquals(2, shadowOf(dm).requestCount)
    }
}
