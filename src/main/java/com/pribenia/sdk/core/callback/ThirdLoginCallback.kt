/*
 * Reports how a third-party login ended: success with tokens, failure with a code, or
 * cancellation.
 */
package com.pribenia.sdk.core.callback

interface ThirdLoginCallback {

    fun onSuccess(acctType: Byte, openId: String, accessToken: String, nickName: String?, openIds: Map<String, String>?)

    fun onFail(acctType: Byte, code: Int, msg: String)

    fun onCancel(acctType: Byte)

}
