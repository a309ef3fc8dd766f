/*
 * Checks MJPermissionUtil and QrUtil against Robolectric's permission and activity shadows. It
 * covers permission status codes, one answer per request, remembered denials that send the player
 * to the app settings, and the QR scanner's results as they reach Unity. Permission requests are
 * answered by replaying the system's result intent to the game activity. Unity messages are
 * compared as key-sorted maps.
 */
package com.dradania.permission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.ImageFormat
import android.provider.Settings
import android.view.View
import com.dradania.app.MJUnityActivity
import com.dradania.app.launchGame
import com.dradania.qr.QrUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.FrameMetadata
import com.lorrobex.crosscore.R
import com.pribenia.sdk.core.qr.QRScanActivity
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionAndQrTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MJUnityActivity

    @Before
    fun launch() {
        activity = launchGame().get()
        UnityPlayer.sentMessages.clear()
        QRScanActivity.qrScanListener = null
    }

    /**
     * Writes the flag that the permission code reads as an earlier refusal of that permission.
     */
    private fun deniedBefore(perm: String) = app.getSharedPreferences("GAME_SP", Context.MODE_PRIVATE)
        .edit().putBoolean("KEY_PERMISSION_REJECT_$perm", true).commit()

    /** Unity's messages as "method {key=value, ...}", keys sorted: the SDK's maps have no set order. */
    private fun sent() = UnityPlayer.sentMessages.map { m ->
        JSONObject(m[2]).let { o -> m[1] + " " + o.keys().asSequence().associateWith { o.get(it) }.toSortedMap() }
    }
    /**
     * sortedMapOf matches the sorting in sent(), so expected and actual text compare equal.
     */
    private fun msg(method: String, vararg pairs: Pair<String, Any>) = "$method " + sortedMapOf(*pairs)
    /**
     * status is -1 for cancel, -2 for a refused request, -3 when the settings screen opens, and
     * 200 with the scanned text.
     */
    private fun qr(status: Int, data: String) = msg("qrScanCallback", "data" to data, "status" to status)

    /** Answers the last permission request as the system does: a result to the game activity. */
    private fun answer(vararg grants: Int) {
        // Peeks, so the request stays queued and started() still reports it.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
    }

    /** What the game activity started since the last call: a class, or an action with its data. */
    private fun started() = generateSequence { shadowOf(activity).nextStartedActivity }
        .map { it.component?.className ?: listOfNotNull(it.action, it.dataString).joinToString(" ") }.toSet()

    private val scanner = QRScanActivity::class.java.name
    private val request = "android.content.pm.action.REQUEST_PERMISSIONS"
    /**
     * The app's settings screen, written as the action plus the package URI.
     */
    private val settings = "${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:com.lorrobex.crosscore"

    @Test
    fun checkPermissionsTellsGrantedNeverAskedAndDeniedBefore() {
        shadowOf(app).grantPermissions(CAMERA)
        deniedBefore(READ_CONTACTS)
        // 1 means granted, 2 never asked and 3 refused before; spaces around the commas in the
        // input are tolerated.
        assertEquals("{\"$CAMERA\":1,\"$RECORD_AUDIO\":2,\"$READ_CONTACTS\":3}",
            MJPermissionUtil.checkPermissions("$CAMERA, $RECORD_AUDIO,$READ_CONTACTS"))
    }

    @Test
    fun requestPermissionsAnswersOnceByStatus() {
        shadowOf(app).grantPermissions(CAMERA)
        MJPermissionUtil.requestPermissions(CAMERA)
        // An already-granted permission needs no system dialog and is answered right away.
        assertEquals(setOf<String>(), started())
        assertEquals(listOf(msg("OnRequestPermissionsResult", CAMERA to true)), sent())

        UnityPlayer.sentMessages.clear()
        MJPermissionUtil.requestPermissions("$CAMERA,$RECORD_AUDIO")
        // Nothing is sent until the system answers.
        assertEquals(listOf<String>(), sent())
        assertEquals(setOf(request), started())
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        // A second identical answer must not produce a second message.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        assertEquals(listOf(msg("OnRequestPermissionsResult", CAMERA to true, RECORD_AUDIO to false)), sent())

        // the denial is remembered: RECORD_AUDIO is now forbidden, which opens the settings screen
        UnityPlayer.sentMessages.clear()
        MJPermissionUtil.requestPermissions(RECORD_AUDIO)
        assertEquals(listOf(msg("OnRequestPermissionsResult", RECORD_AUDIO to false)), sent())
        assertEquals(setOf(settings), started())
    }

    @Test
    fun startScanFollowsTheCameraPermission() {
        shadowOf(app).grantPermissions(CAMERA)
        QrUtil.StartScan()
        // With the camera granted, the scanner opens directly.
        assertEquals(setOf(scanner), started())

        shadowOf(app).denyPermissions(CAMERA)
        QrUtil.StartScan()
        answer(PERMISSION_GRANTED)
        // A granted answer to the request opens the scanner.
        assertEquals(setOf(request, scanner), started())

        QrUtil.StartScan()
        answer(PERMISSION_DENIED)
        assertEquals(setOf(request), started())
        // A denial sends -2 and does not open the scanner.
        assertEquals(listOf(qr(-2, "")), sent())

        QrUtil.StartScan()
        // The denial is remembered, so the next scan sends -3 and opens the settings screen
        // instead of making a request.
        assertEquals(listOf(qr(-2, ""), qr(-3, "")), sent())
        assertEquals(setOf(settings), started())
    }

    @Test
    fun scannerAnswersCloseOnceAndAScanResult() {
        shadowOf(app).grantPermissions(CAMERA)
        QrUtil.StartScan()
        var scan = Robolectric.buildActivity(QRScanActivity::class.java).setup()
        // Closing is answered once with -1 and Cancel, even though destroy follows.
        scan.get().findViewById<View>(R.id.close).performClick()
        scan.destroy()
        assertEquals(listOf(qr(-1, "Cancel")), sent())

        UnityPlayer.sentMessages.clear()
        QrUtil.StartScan()
        scan = Robolectric.buildActivity(QRScanActivity::class.java).setup()
        val text = Result("https://game.invalid/login?code=42", null, null, BarcodeFormat.QR_CODE)
        // The result is fed straight into the callback; the assertion depends only on the decoded
        // text.
        scan.get().onScanResultCallback(AnalyzeResult(ByteArray(0), ImageFormat.NV21, FrameMetadata(1, 1, 0), text))
        scan.destroy()
        assertEquals(listOf(qr(200, "https://game.invalid/login?code=42")), sent())
    }
}
