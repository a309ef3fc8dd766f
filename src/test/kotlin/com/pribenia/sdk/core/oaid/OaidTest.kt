/*
 * Exercises OaidUtil's two paths, chosen by the mj_oaid_ver meta-data, against the MdidSdkHelper
 * and IdSupplier classes on the test classpath, which print each call to System.out. Every case
 * launches the game and clears the helper's supplier and permission flag. It then puts OaidUtil's
 * static fields back to their starting values, and tearDown restores version 2. Capturing stdout
 * around initOAID shows which helper calls ran. The listener's results and the GAME_SP file show
 * what was reported and what was stored.
 */
package com.pribenia.sdk.core.oaid

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IdSupplier
import com.dradania.app.launchGame
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OaidTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each listener callback as a (success, oaid) pair, in the order received.
     */
    private val results = mutableListOf<Pair<Boolean, String?>>()
    private val listener = object : OAIDListener {
        override fun onResult(success: Boolean, oaid: String?) { results += success to oaid }
    }

    @Before
    fun setUp() {
        launchGame()
        // With no supplier set, the helper hands out no OAID.
        MdidSdkHelper.supplier = null
        MdidSdkHelper.permissionGranted = false
        resetOaidUtil()
    }

    @After
    fun tearDown() {
        // Puts back the version that CoreRulesTest expects to read.
        metaData().putInt("mj_oaid_ver", 2)
        MdidSdkHelper.supplier = null
        resetOaidUtil()
    }

    private fun metaData() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

    /** OaidUtil keeps its outcome for the process; each case starts from a fresh one. */
    private fun resetOaidUtil() {
        results.clear()
        // These values match a fresh process: not failed, first call pending, no listener and no
        // OAID.
        mapOf("oaidFailed" to false, "firstTime" to true, "oaidListener" to null, "oaid" to null).forEach { (name, value) ->
            OaidUtil::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /** What the MSA SDK stand-in printed while [block] ran. */
    private fun sdkCalls(block: () -> Unit): String {
        val old = System.out
        val buf = ByteArrayOutputStream()
        // Autoflush makes each println reach the buffer at once.
        System.setOut(PrintStream(buf, true))
        // System.out is restored even when the block throws.
        try { block() } finally { System.setOut(old) }
        return buf.toString()
    }

    /**
     * A supplier that reports support and no limit, and returns the given id.
     */
    private fun supplier(id: String) = object : IdSupplier {
        override fun isSupported() = true
        override fun isLimited() = false
        override fun isSupportRequestOAIDPermission() = false
        override fun getOAID() = id
    }

    /**
     * Lowercase hex MD5, the form in which the did is expected to be stored.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun oaid2NeedsAValidCertThenStopsAtTheLicenceCheck() {
        // Version 2 reads a PEM certificate named after the package from the app's external files
        // directory.
        val cert = File(app.getExternalFilesDir(null), "com.lorrobex.crosscore.cert.pem")
        OaidUtil.setOAIDListener(listener)
        // Without a certificate, initOAID reports failure and never calls the helper.
        assertFalse(sdkCalls { OaidUtil.initOAID() }.contains("MdidSdkHelper"))
        assertEquals(listOf(false to null), results)

        resetOaidUtil()
        // An expired certificate is handled like a missing one.
        cert.writeText(EXPIRED)
        OaidUtil.setOAIDListener(listener)
        assertFalse(sdkCalls { OaidUtil.initOAID() }.contains("MdidSdkHelper"))
        assertEquals(listOf(false to null), results)

        resetOaidUtil()
        cert.writeText(VALID)
        OaidUtil.setOAIDListener(listener)
        val calls = sdkCalls { OaidUtil.initOAID() }
        // A valid certificate reaches InitCert but not InitSdk, so failure is still reported.
        assertTrue(calls, calls.contains("MdidSdkHelper.InitCert") && !calls.contains("InitSdk"))
        assertEquals(listOf(false to null), results)
        // A listener registered after the outcome is known gets it straight away, so a second
        // failure is appended.
        OaidUtil.setOAIDListener(listener)
        assertEquals(listOf(false to null, false to null), results)
    }

    @Test
    fun oaid1ReportsUnsupportedOrStoresTheSuppliedOaidAndTheFirstDid() {
        // Version 1 skips the certificate and calls InitSdk(1.x) directly.
        metaData().putInt("mj_oaid_ver", 1)
        val sp = app.getSharedPreferences("GAME_SP", Context.MODE_PRIVATE)
        OaidUtil.setOAIDListener(listener)
        assertTrue(sdkCalls { OaidUtil.initOAID() }.contains("InitSdk(1.x)"))
        assertEquals(listOf(false to null), results)

        // With a supplier, the OAID is reported and stored, and did becomes its MD5 hex.
        MdidSdkHelper.supplier = supplier("oaid-A")
        OaidUtil.initOAID()
        OaidUtil.setOAIDListener(listener)
        assertEquals(true to "oaid-A", results.last())
        assertEquals("oaid-A", sp.getString("oaid", null))
        assertEquals(md5("oaid-A"), sp.getString("did", null))

        // A later OAID replaces the stored oaid, but did keeps the value derived from the first
        // one.
        MdidSdkHelper.supplier = supplier("oaid-B")
        OaidUtil.initOAID()
        assertEquals("oaid-B", sp.getString("oaid", null))
        assertEquals(md5("oaid-A"), sp.getString("did", null))

        // the all-zero OAID is no OAID: a later listener still waits
        resetOaidUtil()
        MdidSdkHelper.supplier = supplier("00000000-0000-0000-0000-000000000000")
        OaidUtil.initOAID()
        OaidUtil.setOAIDListener(listener)
        // Nothing is reported, and the stored oaid from before is left untouched.
        assertEquals(listOf<Pair<Boolean, String?>>(), results)
        assertEquals("oaid-B", sp.getString("oaid", null))
    }

    private companion object {
        // keytool EC certificates: 2000-01-01..2123-03-17, and 2000-01-01..2000-01-02
        const val VALID = """-----BEGIN CERTIFICATE-----
MIIBMTCB16ADAgECAgg8CQ62uiMg8DAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF2
MCAXDTAwMDEwMTAwMDAwMFoYDzIxMjMwMzE3MDAwMDAwWjAMMQowCAYDVQQDEwF2
MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtG8uRrkxeId1h/x+jbVRmAxmzwaE
V0xd672wANDOxDCba7DY8cuPbaFL2uOYZnaMZ0eGoKy+MqrIuhkyWWNyP6MhMB8w
HQYDVR0OBBYEFP6VMUWrlLu7fIvQ/gowIp3qwdgwMAoGCCqGSM49BAMCA0kAMEYC
IQCYlwzV5TIW7pjixbEpIDghyZL5RJ2HJegPQcuTdOUl3wIhAJpfkZHV4LR14id9
XTJ6wG1xpCYaP+JL53j2bf/byxKg
-----END CERTIFICATE-----
"""
        const val EXPIRED = """-----BEGIN CERTIFICATE-----
MIIBLzCB1aADAgECAghrz0hBCAmHfTAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwFl
MB4XDTAwMDEwMTAwMDAwMFoXDTAwMDEwMjAwMDAwMFowDDEKMAgGA1UEAxMBZTBZ
MBMGByqGSM49AgEGCCqGSM49AwEHA0IABPPp2JW6P/qD3uE+9sePXBrpIMWy7SWv
c6zjp6NnoNQDGGGwUrvlm0dBB6Xor42EU8c4Uqg1l3xR5Te0HXE6HfejITAfMB0G
A1UdDgQWBBS6tko18UQvdnh0ujWekp86B5Z4+zAKBggqhkjOPQQDAgNJADBGAiEA
5nJ/lfFoZDQ4fXIBxNyefOl/aTc273N5EDyYPxVyo/YCIQDRDPA/uCKXYX/3YFg4
x4fbmwo9ZcboLdBSRfW1nxUOqw==
-----END CERTIFICATE-----
"""
    }
}
