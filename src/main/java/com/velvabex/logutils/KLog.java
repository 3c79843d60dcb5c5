/*
 * Debug and error logging to android.util.Log that prints nothing until enableLog(true). The
 * switch is static and shared by every caller.
 */
package com.velvabex.logutils;

import android.util.Log;

public class KLog {
    private static boolean enableLog = false;

    public static void enableLog(boolean enable) {
        enableLog = enable;
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enableLog) {
            Log.e(tag, msg);
        }
    }
}
