/*
 * Callback contract for the four safe-inset distances.
 */
package com.pribenia.sdk.core.util

interface SafeInsetListener {
    fun onSafeInsetChange(left: Int, top: Int, right: Int, bottom: Int)
}
