/*
 * Checks the SDK's core helpers under Robolectric against the test app's own resources, manifest
 * meta-data and SharedPreferences, covering what each helper returns when a value is found,
 * missing or of the wrong type. Some tests edit the package manager's mutable package info to add
 * or drop meta-data and then put it back. The notch test reuses the @After reset between its steps
 * so that NotchUtil reads from storage again each time. The HTTP checks either watch the null
 * callback for addresses that cannot be reached or compare the request lines that FakeHttps
 * records.
 */
package com.pribenia.sdk.core

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.dradania.app.MJUnityActivity
import com.pribenia.reli.ReLiUtil
import com.pribenia.sdk.core.expand.ViewExtension
import com.pribenia.sdk.core.http.FakeHttps
import com.pribenia.sdk.core.http.MJHttpsClient
import com.pribenia.sdk.core.qr.QRScanActivity
import com.pribenia.sdk.core.permission.PermissionChecker
import com.pribenia.sdk.core.util.HexUtil
import com.pribenia.sdk.core.util.MD5Util
import com.pribenia.sdk.core.util.NotchUtil
import com.pribenia.sdk.core.util.ReflectUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.ScreenUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils as Sp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * The Robolectric application whose resources, meta-data and SharedPreferences the helpers
     * read.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A reflection target with a static singleton and a two-parameter method, so ReflectUtil can
     * be tried by class name and by parameter name.
     */
    class Target {
        companion object { @JvmStatic val instance = Target() }
        fun join(first: String, n: Int) = "$first$n"
    }

    // NotchUtil caches its flag and height in static fields: start and leave them unresolved.
    @After fun resetNotch() = listOf("hasNotchInScreen", "notchHeight").forEach {
        // Each field is static, so set takes null as its receiver, and a null value lets the next
        // call resolve it again.
        NotchUtil::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun resourceLookupsByNameAndMetaData() {
        // An unknown name gives an empty string, 0 or the caller's default instead of throwing.
        assertEquals("CrossCore", ResourceUtil.findStringByName(app, "app_name"))
        assertEquals("", ResourceUtil.findStringByName(app, "no_such"))
        assertEquals(0, ResourceUtil.findIntegerByName(app, "no_such"))
        // A drawable that exists has a nonzero id, while 0 marks one that is missing.
        assertNotEquals(0, ResourceUtil.findDrawableIdByName(app, "launch_screens"))
        assertEquals(0, ResourceUtil.findDrawableIdByName(app, "no_such"))
        assertTrue(ResourceUtil.findBoolByName(app, "no_such", true))
        // An unknown array name gives null, not an empty array.
        assertEquals(2, ResourceUtil.findStringArrayByName(app, "sdk_game_lifecycle")!!.size)
        assertNull(ResourceUtil.findStringArrayByName(app, "no_such"))

        // The test app declares mj_oaid_ver as 2, and OaidTest puts it back to 2 after changing
        // it.
        assertEquals(2, ResourceUtil.getApplicationIntMetaData("mj_oaid_ver"))
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // A leading x_ is stripped whatever its case, so "x_123" reads as "123" and "X_ab" as
        // "ab", while "y_1" keeps its prefix.
        meta.putString("k1", "x_123"); meta.putString("k2", "X_ab"); meta.putString("k3", "y_1")
        assertEquals("123", ResourceUtil.getApplicationMetaData("k1"))
        assertEquals("ab", ResourceUtil.getApplicationMetaData("k2"))
        assertEquals("y_1", ResourceUtil.getApplicationMetaData("k3"))
        assertEquals("", ResourceUtil.getApplicationMetaData("no_such"))

        // The activity is only built, not set up, which is enough to inflate the webview layout
        // and find its view by id name.
        val activity = Robolectric.buildActivity(QRScanActivity::class.java).get()
        val layout = ResourceUtil.findLayoutByName(activity, "mj_layout_webview")
        assertNotNull(layout.findViewById(ResourceUtil.findViewIdByName(activity, "mjUnityWebView")))
        // a component or an application that declares no meta-data reads as defaults
        assertEquals("{}", ResourceUtil.getActivityMetaData(activity, arrayOf("k1")).toString())
        // Dropping the whole bundle covers the case where the application has no meta-data at all.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = null
        try {
            assertEquals(listOf("", 0L, 0, false), listOf(ResourceUtil.getApplicationMetaData("k1"),
                ResourceUtil.getApplicationLongMetaData("k1"), ResourceUtil.getApplicationIntMetaData("k1"),
                ResourceUtil.getApplicationMetaBooleanData("k1")))
        } finally {
            // Restored in finally so that a failing assertion still leaves the bundle in place.
            info.metaData = meta
        }
    }

    @Test
    fun sharedPreferencesNullDeletesAndDefaultsOnlyWhenAbsent() {
        // A stored false wins over the default true, because defaults apply only to keys that are
        // absent.
        Sp.setBoolean("b", false)
        assertEquals(false, Sp.getBoolean("b", true))
        // Storing null removes the key, so contains is false and the null default comes back.
        Sp.setBoolean("b", null)
        assertFalse(Sp.contains("b"))
        assertNull(Sp.getBoolean("b", null))
        // A stored 0 is read back as 0, not treated as missing.
        Sp.setInt("i", 0)
        assertEquals(0, Sp.getInteger("i", 9))
        assertNull(Sp.getInteger("absent", null))

        Sp.setString("gone", "v")
        // setMap writes each value by its own type (Int, Long, Float, String) and removes keys
        // mapped to null, so "gone" disappears.
        Sp.setMap(mapOf("i" to 3, "l" to 4L, "f" to 1.5f, "s" to "t", "gone" to null))
        // Reading the GAME_SP file directly shows the typed values that were stored.
        val sp = app.getSharedPreferences("GAME_SP", Context.MODE_PRIVATE)
        assertEquals(3, sp.getInt("i", 0)); assertEquals(4L, sp.getLong("l", 0)); assertEquals(1.5f, sp.getFloat("f", 0f))
        assertEquals("t", Sp.getString("s")); assertFalse(Sp.contains("gone"))
        // Any other type fails the whole map: nothing of it is saved.
        assertThrows(ClassCastException::class.java) { Sp.setMap(mapOf("new" to 1, "flag" to true)) }
        // "new" came before the Boolean in the map and was still not saved.
        assertFalse(Sp.contains("new"))
    }

    @Test
    fun md5AndHex() {
        // md5Hex gives the full 32-digit digest; md5Hex16 gives characters 8 to 23 of it.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.md5Hex("abc"))
        assertEquals("3cd24fb0d6963f7d", MD5Util.md5Hex16("abc"))
        // Signed bytes test the edges: -1 becomes ff, -128 becomes 80, and 0 and 15 keep their
        // leading zero.
        val bytes = byteArrayOf(-1, 0, 15, 127, -128)
        assertEquals("ff000f7f80", HexUtil.toHexString(bytes))
        assertArrayEquals(bytes, HexUtil.toByteArray("ff000f7f80"))
    }

    @Test
    fun reflectInstancesAndMethodsByParameterName() {
        // For a Kotlin object and for a class with a static instance, the lookup returns the
        // existing singleton rather than a new object.
        assertSame(ReLiUtil, ReflectUtil.getClassInstance<Any>("com.pribenia.reli.ReLiUtil"))
        assertSame(Target.instance, ReflectUtil.getClassInstance<Any>(Target::class.java.name))
        // Arguments are matched to parameters by name, not by map order, so n=2 and first="a" give
        // "a2"; a key that matches no parameter makes the call return null.
        assertEquals("a2", ReflectUtil.runMethod(Target.instance, "join", mapOf("n" to 2, "first" to "a")))
        assertNull(ReflectUtil.runMethod(Target.instance, "join", mapOf("n" to 2, "other" to "a")))
    }

    @Test
    fun httpsClientGivesNullForNonHttpsOrUnreachableUrls() {
        val results = mutableListOf<String?>()
        // Plain http to a closed loopback port and https to an unresolvable host must each end in
        // a null callback.
        MJHttpsClient.getAsync("http://127.0.0.1:9/x", null, mapOf("a" to "1")) { results += it ?: "null-get" }
        MJHttpsClient.postAsync("https://no-such-host.invalid/x", mapOf("h" to "v"), mapOf("a" to "1")) { results += it ?: "null-post" }
        // Waits up to 5 seconds, idling the main looper so that callbacks posted there can run.
        val end = System.currentTimeMillis() + 5000
        while (results.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // Compared as a set because the two requests may finish in either order.
        assertEquals(setOf("null-get", "null-post"), results.toSet())
    }

    @Test
    fun httpsClientUrlEncodesQueryAndFormParameters() {
        // Requests to this host get "ok", and each one is recorded as "METHOD url body".
        FakeHttps.answers["api.invalid"] = "ok"
        // Values containing & and = are percent-encoded so they cannot split into extra
        // parameters, and the space in the non-ASCII value becomes +.
        assertEquals("ok", MJHttpsClient.get("https://api.invalid/q", null, mapOf("a" to "1&b=2", "n" to "名 字")))
        assertEquals("ok", MJHttpsClient.post("https://api.invalid/f", null, mapOf("a" to "1&b=2")))
        FakeHttps.answers.clear()
        // GET puts the parameters in the query and sends an empty body, hence the trailing space;
        // POST sends them as the body and leaves the URL bare.
        assertEquals(listOf("GET https://api.invalid/q?a=1%26b%3D2&n=%E5%90%8D+%E5%AD%97 ", "POST https://api.invalid/f a=1%26b%3D2"),
            FakeHttps.requests.takeLast(2))
    }

    @Test
    fun countPxKeepsLongAndShortSidesInEitherOrientation() {
        // At mdpi one dp is one pixel, so 400x800 dp measures 400x800 px.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-port-mdpi")
        ScreenUtil.countPx(app)
        // screenX and screenY follow the orientation, while the long and short sides stay 800 and
        // 400 in both.
        assertEquals(listOf(400, 800, 800, 400), listOf(ScreenUtil.screenX, ScreenUtil.screenY, ScreenUtil.largeSidePX, ScreenUtil.shortSidePX))
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi")
        ScreenUtil.countPx(app)
        assertEquals(listOf(800, 400, 800, 400), listOf(ScreenUtil.screenX, ScreenUtil.screenY, ScreenUtil.largeSidePX, ScreenUtil.shortSidePX))
    }

    @Test
    fun notchFlagAndHeightComeFromStorageWithScaleFallback() {
        // With the flag stored as true and no height stored, the height falls back to 100 times
        // the UI scale, rounded.
        Sp.setBoolean("hasNotchInScreen", true)
        assertTrue(NotchUtil.isHasCutout())
        assertEquals((ViewExtension.getUiScale(app) * 100).roundToInt(), NotchUtil.getNotchHeight())
        resetNotch()
        // A stored height of 88 is used as it is.
        Sp.setInt("notchHeight", 88)
        assertEquals(88, NotchUtil.getNotchHeight())
        resetNotch()
        // A false flag gives height 0 even though 88 is still stored from the step above.
        Sp.setBoolean("hasNotchInScreen", false)
        assertFalse(NotchUtil.isHasCutout())
        assertEquals(0, NotchUtil.getNotchHeight())
    }

    @Test
    fun permissionResultReachesItsListenerOnceAndMissingCountsAsDenied() {
        // setup takes the activity through create, start and resume so it can receive permission
        // results.
        val activity = Robolectric.buildActivity(MJUnityActivity::class.java).setup().get()
        val calls = mutableListOf<Map<String, Boolean>>()
        PermissionChecker.request(activity, arrayOf(CAMERA, RECORD_AUDIO), object : PermissionChecker.PermissionListener {
            override fun onPermissionCallback(results: MutableMap<String, Boolean>) { calls += HashMap(results) }
        })
        // The request code that PermissionChecker used, read back from the shadow.
        val code = shadowOf(activity).lastRequestedPermission.requestCode
        // A result for any other request code must not reach the listener.
        activity.onRequestPermissionsResult(code + 1000, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(calls.isEmpty())
        // The repeated result is dropped because the listener fires only once, and RECORD_AUDIO,
        // which is missing from the result arrays, is reported as denied.
        activity.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(mapOf(CAMERA to true, RECORD_AUDIO to false)), calls)
    }
}
