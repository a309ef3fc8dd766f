// Stand-in for the QQ open SDK (not served on Maven Central): the listener MJQQMgr overrides;
// every answer does nothing unless overridden.
package com.tencent.tauth;

public class DefaultUiListener {
    public void onComplete(Object response) {
    }

    public void onError(UiError error) {
    }

    public void onCancel() {
    }

    public void onWarning(int code) {
    }
}
