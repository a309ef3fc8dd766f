// Stand-in for the Bilibili game SDK (not served on Maven Central): the sign-in and billing calls
// that com.pribenia.bilibili.BilibiliUtil makes, with the SDK's public call shapes. initialize,
// logout, account deletion, exit and role reports always succeed. login fails (no account signed
// in) unless a test has set testAccount; pay fails (not paid) unless a test has set testPayPaid.
// Every call prints one line to System.out: "BSGameSdk.<call>(<name>=<value>, ...)".
package com.bsgamesdk.android;

import android.app.Activity;
import android.os.Bundle;

import com.bsgamesdk.android.callbacklistener.AccountCallBackListener;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;

public class BSGameSdk {

    /** Code that login answers with while no account is signed in. */
    public static final int ERROR_NOT_SIGNED_IN = 7001;
    /** Code that pay answers with while testPayPaid is false. */
    public static final int ERROR_NOT_PAID = 8001;

    /** The signed-in account; null (the default) makes login fail. Set by tests. */
    public static Account testAccount = null;
    /** Whether pay succeeds; false (the default) makes pay fail. Set by tests. */
    public static boolean testPayPaid = false;

    public static class Account {
        public String uid;
        public String username;
        public String accessToken;

        public Account(String uid, String username, String accessToken) {
            this.uid = uid;
            this.username = username;
            this.accessToken = accessToken;
        }
    }

    private static final BSGameSdk instance = new BSGameSdk();

    private BSGameSdk() {
    }

    private static void print(String line) {
        System.out.println("BSGameSdk." + line);
    }

    public static void initialize(boolean debug, Activity activity, String merchantId, String appId,
            String serverId, String appKey, InitCallbackListener initListener,
            ExitCallbackListener exitListener) {
        print("initialize(debug=" + debug + ", merchantId=" + merchantId + ", appId=" + appId
                + ", serverId=" + serverId + ", appKey=" + appKey + ")");
        initListener.onSuccess();
    }

    public static BSGameSdk getInstance() {
        return instance;
    }

    public void login(CallbackListener listener) {
        Account account = testAccount;
        print("login()");
        if (account == null) {
            listener.onFailed(new BSGameSdkError(ERROR_NOT_SIGNED_IN, "no account signed in"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("uid", account.uid);
        bundle.putString("username", account.username);
        bundle.putString("access_token", account.accessToken);
        listener.onSuccess(bundle);
    }

    public void logout(CallbackListener listener) {
        print("logout()");
        listener.onSuccess(new Bundle());
    }

    public void closeAccountWithUserInfo(CallbackListener listener) {
        print("closeAccountWithUserInfo()");
        listener.onSuccess(new Bundle());
    }

    public void setAccountListener(AccountCallBackListener listener) {
        print("setAccountListener()");
    }

    public void pay(long uid, String username, String role, String serverId, int total_fee,
            int game_money, String out_trade_no, String subject, String body,
            String extension_info, String notify_url, String order_sign,
            OrderCallbackListener listener) {
        print("pay(uid=" + uid + ", username=" + username + ", role=" + role + ", serverId="
                + serverId + ", total_fee=" + total_fee + ", game_money=" + game_money
                + ", out_trade_no=" + out_trade_no + ", subject=" + subject + ", body=" + body
                + ", extension_info=" + extension_info + ", notify_url=" + notify_url
                + ", order_sign=" + order_sign + ")");
        if (testPayPaid) {
            listener.onSuccess(out_trade_no, "bs_" + out_trade_no);
        } else {
            listener.onFailed(out_trade_no, new BSGameSdkError(ERROR_NOT_PAID, "order not paid"));
        }
    }

    public void exit(ExitCallbackListener listener) {
        print("exit()");
        listener.onExit();
    }

    public void createRole(String roleName, String roleId) {
        print("createRole(roleName=" + roleName + ", roleId=" + roleId + ")");
    }

    public void notifyZone(String serverId, String serverName, String roleId, String roleName) {
        print("notifyZone(serverId=" + serverId + ", serverName=" + serverName + ", roleId="
                + roleId + ", roleName=" + roleName + ")");
    }
}
