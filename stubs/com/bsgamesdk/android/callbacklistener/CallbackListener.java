// Stand-in for the Bilibili game SDK (not served on Maven Central): answer of login, logout and
// account deletion. See com.bsgamesdk.android.BSGameSdk.
package com.bsgamesdk.android.callbacklistener;

import android.os.Bundle;

public interface CallbackListener {
    void onSuccess(Bundle arg0);

    void onFailed(BSGameSdkError arg0);

    void onError(BSGameSdkError arg0);
}
