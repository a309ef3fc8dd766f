// Stand-in for com.github.jenly1314:logx (not served on Maven Central): only the calls that
// zxing-lite's and camera-scan's bytecode makes, written to android.util.Log.
package com.king.logx;

import android.util.Log;

public final class LogX {
    private static final String TAG = "LogX";

    public static void d(String message, Object... args) { Log.d(TAG, String.format(message, args)); }

    public static void w(Throwable t) { Log.w(TAG, t); }

    public static void e(Throwable t) { Log.e(TAG, "", t); }

    public static void e(Throwable t, String message, Object... args) { Log.e(TAG, String.format(message, args), t); }
}
