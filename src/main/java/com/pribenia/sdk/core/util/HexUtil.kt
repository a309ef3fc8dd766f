/*
 * Converts between byte arrays and lowercase hex text, with two characters per byte.
 */
package com.pribenia.sdk.core.util

object HexUtil {
    /**
     * 将内容字节序列转换为对应的16进制字符串。
     *
     * @param b 要转换的内容字节序列
     * @return 表示指定内容的16进制字符串
     */
    @JvmStatic
    fun toHexString(b: ByteArray): String {
        val buffer = StringBuffer()
        val length = b.size
        for (i in 0 until length) {
            // The high nibble comes first, so byte 0x3F becomes '3' then 'f'. The mask drops the
            // sign bits that a negative byte carries after toInt.
            buffer.append(HEX_CHARS[(b[i].toInt() ushr 4) and 0x0f])
            buffer.append(HEX_CHARS[b[i].toInt() and 0x0f])
        }
        return buffer.toString()
    }

    /**
     * 将16进制字符串转换为对应的字节序列。
     *
     * @param s 要转换的16进制字符串
     * @return 对应的字节序列
     */
    fun toByteArray(s: String): ByteArray {
        // An odd-length string loses its last character, since only len full pairs are read.
        val len = s.length / 2
        val bytes = ByteArray(len)
        var i = 0
        var j = 0
        while (i < len) {
            bytes[i] = ((Character.digit(s[j++], 16) shl 4) or Character.digit(s[j++], 16)).toByte()
            i++
        }
        return bytes
    }

    /** 16进制字符列表  */
    private const val HEX_CHARS = "0123456789abcdef"
}
