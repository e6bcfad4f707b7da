/*
 * Runs key-value saves and reads through DBHelper as Runnables posted to one shared static
 * Handler, so they run in posting order on that Handler's thread.
 */
package com.drasavia.yunlehui.db;

import android.os.Handler;

import com.drasavia.yunlehui.App;

public class DBUtil {
    public static Handler mHandler = new Handler();

    public static void saveData(final String key, final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DBHelper.getInstance(App.getInstance()).saveOrUpdate(key, data);
            }
        });
    }

    public static void getData(final String key, final GetDbData getDbData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String data = DBHelper.getInstance(App.getInstance()).getData(key);
                // The callback runs on the Handler's thread, not on the thread that called
                // getData.
                getDbData.getData(data);
            }
        });
    }

    public static interface GetDbData {
        void getData(String data);
    }
}
