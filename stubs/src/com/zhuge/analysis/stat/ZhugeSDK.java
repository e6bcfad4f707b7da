// Stand-in for the Zhuge analytics SDK (not served here): com.zhuge.analysis.stat.ZhugeSDK. There is
// no analytics server: events and user properties are only written to the log.
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ZhugeSDK {

    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK instance = new ZhugeSDK();

    public static ZhugeSDK getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public void flush(Context context) {
    }

    public void identify(Context context, String uid, JSONObject properties) {
        Log.d(TAG, "identify " + uid + " " + properties);
    }

    public void track(Context context, String eventName, JSONObject properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
    }
}
