/*
 * Writes library log lines through android.util.Log, using the tag "AdSdk" when the caller gives
 * none. Debug and verbose lines are dropped unless debugEnabled is set, while info, warn and error
 * always reach Log. String.valueOf turns a null message into the text "null".
 */
package com.tencent.adcore.utility;

import android.util.Log;

/** Library log; debug and verbose lines are written only while debugEnabled is set. */
public class AdLog {
    private static final String TAG = "AdSdk";

    /**
     * A plain static flag read on each debug or verbose call, so a change affects the next line
     * logged.
     */
    public static boolean debugEnabled = false;

    public static boolean isAdLogAllowed() {
        return debugEnabled;
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
