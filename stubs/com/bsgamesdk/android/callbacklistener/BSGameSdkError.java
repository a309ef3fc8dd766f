// Stand-in for the Bilibili game SDK (not served on Maven Central): error code and message that
// the SDK's listeners receive. See com.bsgamesdk.android.BSGameSdk.
package com.bsgamesdk.android.callbacklistener;

public class BSGameSdkError {
    private final int errorCode;
    private final String errorMessage;

    public BSGameSdkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "BSGameSdkError(" + errorCode + ", " + errorMessage + ")";
    }
}
