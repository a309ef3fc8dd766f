// Stand-in for the QQ open SDK (not served on Maven Central): only the members MJQQMgr calls;
// a sign-in service, so it holds no account of its own. login and the share calls only keep
// their request; nothing is answered until the QQ app's result comes back through
// onActivityResultData(requestCode, resultCode, data, listener):
//   - resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
//   - otherwise data's String extra KEY_RESPONSE ("key_response") is read as a JSON object,
//     e.g. {"ret":0,"access_token":"TOKEN","openid":"OPENID"}:
//     valid JSON -> listener.onComplete(JSONObject); missing/unparseable -> listener.onError(UiError)
//   - for a login answer (requestCode 11101) carrying access_token and openid, the last instance
//     made by createInstance stores them (accessToken/openId); logout(activity) clears them.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** The Intent extra (a String holding a JSON object) that onActivityResultData reads. */
    public static final String KEY_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 11101;

    private static boolean isPermissionGranted;
    private static Tencent lastInstance;

    private String accessToken;
    private String openId;
    /** The last request: the login scope, or the share Bundle. */
    private String lastScope;
    private Bundle lastShareParams;

    public static void setIsPermissionGranted(boolean granted) {
        System.out.println("Tencent.setIsPermissionGranted granted=" + granted);
        isPermissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authority) {
        System.out.println("Tencent.createInstance appId=" + appId + " authority=" + authority);
        lastInstance = new Tencent();
        return lastInstance;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               DefaultUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        System.out.println("Tencent.onActivityResultData requestCode=" + requestCode
                + " resultCode=" + resultCode + " " + KEY_RESPONSE + "=" + response);
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (response == null) {
            listener.onError(new UiError(-6, "no response from QQ", null));
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "unparseable response from QQ", response));
            return true;
        }
        if (requestCode == REQUEST_LOGIN && lastInstance != null
                && json.has("access_token") && json.has("openid")) {
            lastInstance.accessToken = json.optString("access_token");
            lastInstance.openId = json.optString("openid");
        }
        listener.onComplete(json);
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getLastScope() {
        return lastScope;
    }

    public Bundle getLastShareParams() {
        return lastShareParams;
    }

    public int login(Activity activity, String scope, DefaultUiListener listener, boolean qrcode) {
        System.out.println("Tencent.login scope=" + scope + " qrcode=" + qrcode);
        lastScope = scope;
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, DefaultUiListener listener) {
        System.out.println("Tencent.shareToQQ params=" + params);
        lastShareParams = params;
    }

    public void shareToQzone(Activity activity, Bundle params, DefaultUiListener listener) {
        System.out.println("Tencent.shareToQzone params=" + params);
        lastShareParams = params;
    }

    public void logout(Context context) {
        System.out.println("Tencent.logout");
        accessToken = null;
        openId = null;
    }
}
