/*
 * Computes MD5 digests of byte arrays or UTF-8 strings and renders them as 32 or 16 lowercase hex
 * characters through HexUtil.
 */
package com.pribenia.sdk.core.util

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * MD5 摘要工具类
 *
 */
object MD5Util {
    /**
     * Each read creates a new MessageDigest, so separate calls share no digest state.
     */
    val digest: MessageDigest
        get() {
            try {
                return MessageDigest.getInstance("MD5")
            } catch (ex: NoSuchAlgorithmException) {
                throw RuntimeException(ex)
            }
        }

    @JvmStatic
    fun md5(data: ByteArray?): ByteArray {
        return digest.digest(data)
    }

    @JvmStatic
    fun md5(data: String): ByteArray {
        val encoding = "UTF-8"
        try {
            val dataBytes = data.toByteArray(charset(encoding))
            return md5(dataBytes)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // Falls back to the platform default charset.
            return md5(data.toByteArray())
        }
    }

    @JvmStatic
    fun md5Hex(data: ByteArray?): String {
        return HexUtil.toHexString(md5(data))
    }

    @JvmStatic
    fun md5Hex(data: String): String {
        return HexUtil.toHexString(md5(data))
    }

    fun md5Hex16(data: String): String {
        val md5Hex = HexUtil.toHexString(md5(data))
        // Keeps the middle 16 of the 32 hex characters, which are digest bytes 4 to 11.
        return md5Hex.substring(8, 24)
    }
}
