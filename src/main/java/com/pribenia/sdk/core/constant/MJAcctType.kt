/*
 * Lists account types with byte codes 0 to 13 in declaration order; each typeName equals the
 * constant's name.
 */
package com.pribenia.sdk.core.constant

/**
 * Renaming the property getter avoids a JVM signature clash with the explicit getAcctType below.
 */
enum class MJAcctType(@get:JvmName("acctTypeValue") val acctType: Byte, val typeName: String) {
    AC_AUTO(0, "AC_AUTO"),
    AC_PT(1, "AC_PT"),
    AC_GUEST(2, "AC_GUEST"),
    AC_FACEBOOK(3, "AC_FACEBOOK"),
    AC_GOOGLE(4, "AC_GOOGLE"),
    AC_APPLE(5, "AC_APPLE"),
    AC_KAKAO(6, "AC_KAKAO"),
    AC_HARMONYOS(7, "AC_HARMONYOS"),
    AC_OPPO(8, "AC_OPPO"),
    AC_QOO(9, "AC_QOO"),
    AC_BILI(10, "AC_BILI"),
    AC_WECHAT(11, "AC_WECHAT"),
    AC_QQ(12, "AC_QQ"),
    AC_TAPTAP(13, "AC_TAPTAP");

    fun getAcctType() = acctType
}
