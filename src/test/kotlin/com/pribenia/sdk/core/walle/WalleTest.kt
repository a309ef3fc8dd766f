/*
 * Builds a minimal zip and, when a payload is given, splices an APK signing block holding a
 * channel entry in front of the central directory. It then points the app's sourceDir at the
 * result, so WalleChannelReader reads it as the app's own apk. The first test also shows
 * WalleHelper preferring a non-empty value stored under walle_<key> over the payload.
 */
package com.pribenia.sdk.core.walle

import com.pribenia.sdk.core.util.SharedPreferencesUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalleTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Installs as the app's own apk a zip with, when [payload] is given, a Walle channel block before its central directory. */
    private fun installApk(payload: String?) {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(byteArrayOf(1, 2, 3)) }
        }.toByteArray()
        // With no zip comment, the end-of-central-directory record is the last 22 bytes, and its
        // field at offset 16 holds the central directory offset.
        val cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.size - 22 + 16)
        var block = ByteArray(0)
        if (payload != null) {
            val value = payload.toByteArray()
            // The size leaves out the leading 8-byte size field: 12 for the entry's length and id,
            // then the value, then 24 for the trailing size and the 16-byte magic.
            val size = 12L + value.size + 24
            // The entry's own length counts its 4-byte id plus the value.
            block = ByteBuffer.allocate(8 + size.toInt()).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).putLong(4L + value.size).putInt(0x71777777).put(value)
                .putLong(size).put("APK Sig Block 42".toByteArray()).array()
        }
        val apk = zip.copyOfRange(0, cd) + block + zip.copyOfRange(cd, zip.size)
        // The central directory moved forward by block.size, so its offset in the end record is
        // updated to match.
        ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).putInt(apk.size - 22 + 16, cd + block.size)
        app.applicationInfo.sourceDir = File(app.filesDir, "base.apk").apply { writeBytes(apk) }.path
    }

    @Test
    fun channelPayloadGivesChannelAndMapAndAStoredValueWins() {
        installApk("""{"channel":"bili","cid":"8"}""")
        assertEquals("bili", WalleChannelReader.getChannel(app))
        assertEquals(mapOf("channel" to "bili", "cid" to "8"), WalleChannelReader.getChannelInfoMap(app))
        assertEquals("8", WalleHelper.getString("cid", "0"))
        // An empty stored value does not count, so the payload's "8" is still returned.
        SharedPreferencesUtils.setString("walle_cid", "")
        assertEquals("8", WalleHelper.getString("cid", "0"))
        SharedPreferencesUtils.setString("walle_cid", "9")
        assertEquals("9", WalleHelper.getString("cid", "0"))
    }

    @Test
    fun plainZipHasNoChannel() {
        installApk(null)
        assertNull(WalleChannelReader.getChannel(app))
        assertNull(WalleChannelReader.getChannelInfoMap(app))
        // Without a block, both reads give null and the helper falls back to the default.
        assertEquals("0", WalleHelper.getString("cid", "0"))
    }
}
