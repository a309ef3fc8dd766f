// Stand-in for the Bilibili game SDK (not served on Maven Central): answer of initialize.
// See com.bsgamesdk.android.BSGameSdk.
package com.bsgamesdk.android.callbacklistener;

public interface InitCallbackListener {
    void onSuccess();

    void onFailed();
}
