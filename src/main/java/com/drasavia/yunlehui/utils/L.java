/*
 * Static wrappers over android.util.Log that pass the tag and message on at the matching level
 * only when Constants.isDebugMode() returns true, so these calls write nothing otherwise.
 */
package com.drasavia.yunlehui.utils;

import android.util.Log;

import com.drasavia.yunlehui.Constants;

public class L {
    public static void v(String tag, String msg) {
        // The mode is read on every call rather than cached here.
        if (Constants.isDebugMode()) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.isDebugMode()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Constants.isDebugMode()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Constants.isDebugMode()) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.isDebugMode()) {
            Log.e(tag, msg);
        }
    }
}
