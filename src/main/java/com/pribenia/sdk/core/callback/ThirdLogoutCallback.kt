/*
 * Reports whether a third-party logout finished or was cancelled, per account type.
 */
package com.pribenia.sdk.core.callback

interface ThirdLogoutCallback {

    fun onSuccess(acctType: Byte)

    fun onCancel(acctType: Byte)
}
