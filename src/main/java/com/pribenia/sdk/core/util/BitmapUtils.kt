package com.pribenia.sdk.core.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapUtils {
    /**
     * PNG bytes of the bitmap; with recycle the bitmap is freed afterwards.
     */
    @JvmStatic
    fun toByteArray(bitmap: Bitmap, recycle: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        if (recycle) {
            bitmap.recycle()
        }
        return out.toByteArray()
    }
}
