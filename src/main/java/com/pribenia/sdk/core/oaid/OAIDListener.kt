/*
 * Callback for the OAID result; oaid is null whenever success is false.
 */
package com.pribenia.sdk.core.oaid

interface OAIDListener {
    fun onResult(success: Boolean, oaid: String?)
}
