// Stand-in for the MSA OAID SDK (not served on Maven Central): only the members OaidUtil and
// MJOAID1Util call. A device-id service with a licence check that stays in force: InitCert refuses
// every certificate and no key is ever made or accepted, so InitSdk answers the cert-error code.
// Only a supplier set by a test's own code is ever handed to a listener. One line per call is
// printed to System.out.
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import java.util.ArrayList;

public class MdidSdkHelper {
    public static final int INIT_INFO_RESULT_OK = 1008610;
    public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    /** Set by a test: when non-null, InitSdk hands it to the listener and returns 1008610. */
    public static IdSupplier supplier;
    /** Set by a test: when true, requestOAIDPermission answers onGranted instead of onDenied. */
    public static boolean permissionGranted;

    /** Refuses every certificate. */
    public static boolean InitCert(Context context, String pem) {
        System.out.println("MdidSdkHelper.InitCert pemLength=" + (pem == null ? -1 : pem.length()) + " -> false");
        return false;
    }

    /** The 2.x form. */
    public static int InitSdk(Context context, boolean isLogOn, boolean b1, boolean b2, boolean b3,
            com.bun.miitmdid.interfaces.IIdentifierListener listener) {
        IdSupplier current = supplier;
        int code = current != null ? INIT_INFO_RESULT_OK : INIT_ERROR_CERT_ERROR;
        System.out.println("MdidSdkHelper.InitSdk isLogOn=" + isLogOn + " b1=" + b1 + " b2=" + b2
                + " b3=" + b3 + " -> " + code);
        if (current != null && listener != null) {
            listener.onSupport(current);
        }
        return code;
    }

    /** The 1.x form. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        IdSupplier current = supplier;
        int code = current != null ? INIT_INFO_RESULT_OK : INIT_ERROR_MANUFACTURER_NOSUPPORT;
        System.out.println("MdidSdkHelper.InitSdk(1.x) isLogOn=" + isLogOn + " -> " + code);
        if (listener != null) {
            listener.OnSupport(current != null, current);
        }
        return code;
    }

    public static void requestOAIDPermission(Context context, IPermissionCallbackListener listener) {
        boolean granted = permissionGranted;
        System.out.println("MdidSdkHelper.requestOAIDPermission -> " + (granted ? "granted" : "denied"));
        if (granted) {
            listener.onGranted(new String[0]);
        } else {
            listener.onDenied(new ArrayList<>());
        }
    }
}
