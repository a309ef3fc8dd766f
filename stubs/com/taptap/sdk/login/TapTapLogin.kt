// Stand-in for the TapTap SDK 4 login (not served on Maven Central): only the members MJTapMgr
// calls; a sign-in service, so it holds no account of its own. loginWithScopes fails with
// "no TapTap account signed in" unless a test has set signedInAccount, which is then answered
// through onSuccess; logout clears it.
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

object TapTapLogin {
    var signedInAccount: TapTapAccount? = null

    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        println("TapTapLogin.loginWithScopes scopes=${scopes.joinToString(",")}")
        val account = signedInAccount
        if (account == null) {
            callback.onFail(TapTapException("no TapTap account signed in"))
        } else {
            callback.onSuccess(account)
        }
    }

    fun logout() {
        println("TapTapLogin.logout")
        signedInAccount = null
    }
}
