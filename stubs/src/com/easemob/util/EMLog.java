// Stand-in for the Easemob 2 chat SDK (not served here): com.easemob.util.EMLog.
package com.easemob.util;

import android.util.Log;

public class EMLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
