/*
 * Reads a whole asset file into memory through the current activity's asset manager, copying it in
 * 1024-byte chunks into a growable buffer, and returns null instead of throwing when opening or
 * reading fails.
 */
package com.pribenia.sdk.core.util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object MJAssetsUtil {
    @JvmStatic
    fun readBinaryFileFromAssets(fileName: String?): ByteArray? {
        val assetManager = ContextUtil.currentActivity.assets
        val buffer = ByteArray(1024)
        var len: Int
        val out = ByteArrayOutputStream()
        var inputStream: InputStream? = null
        try {
            inputStream = assetManager.open(fileName!!)
            // read returns -1 at the end of the stream, which ends the loop; a null name throws at
            // the line above and escapes the IOException handler.
            while (inputStream.read(buffer).also { len = it } > 0) {
                out.write(buffer, 0, len)
            }
            return out.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
