// Stand-in for the Bilibili game SDK (not served on Maven Central): the signed-in account is no
// longer valid (switched or signed out from the SDK's own UI). See com.bsgamesdk.android.BSGameSdk.
package com.bsgamesdk.android.callbacklistener;

public interface AccountCallBackListener {
    void onAccountInvalid();
}
