/*
 * Queues door-open log records in a local SQLite table and uploads them to the server, deleting
 * uploaded rows once the server accepts them. Each record is a JSON object holding the device
 * model, SDK level, app version, community id, door code and result, stored with its insert time.
 * Every database step runs as a Runnable posted to one shared static Handler, so steps posted from
 * one thread run in posting order. uploadOpenDoorData posts the table check before the read. The
 * read hands its cutoff time to the upload callback, and on a success response that same cutoff
 * bounds the delete, not the response time.
 */
package com.drasavia.yunlehui.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VersionUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBOpenDoorUtils {
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_INSERT_TIME = "insert_time";
    public static final String TABLE_NAME = "tb_open_door_data";
    public static final String SQL_CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ( " + COLUMN_DATA
            + " text , " + COLUMN_INSERT_TIME + " Integer) ";
    /**
     * Built when the class loads, so it posts to the looper of the thread that first uses this
     * class; all reads, writes and deletes here run there one at a time.
     */
    public static Handler mHandler = new Handler();

    /**
     * data is a JSON array string of stored records, or null when none were found; endTime is the
     * cutoff used by the read.
     */
    public static interface GetDbData {
        void getData(String data, long endTime);
    }

    public static void getOpenDoorData(final GetDbData callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    long currentTime = System.currentTimeMillis();
                    SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getReadableDatabase();
                    // Strict less-than: a row stamped in the same millisecond as the read is left
                    // for a later upload.
                    cursor = db.query(TABLE_NAME, new String[] { COLUMN_DATA }, COLUMN_INSERT_TIME + " < "
                            + currentTime, null, null, null, null);
                    JSONArray array = new JSONArray();

                    if (cursor.moveToFirst()) {
                        do {
                            String singleData = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                            // A null column is skipped, but a non-JSON string throws and ends the
                            // whole read.
                            if (singleData != null) {
                                JSONObject object = new JSONObject(singleData);
                                array.put(object);
                            }
                        } while (cursor.moveToNext());
                    }
                    // An empty result is reported as null so the upload path can skip the request.
                    if (array.length() > 0) {
                        callBack.getData(array.toString(), currentTime);
                    } else {
                        callBack.getData(null, currentTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    public static void saveOpenDoorData(final boolean isSuccess, final String doorMac) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long currentTime = System.currentTimeMillis();
                    JSONObject object = new JSONObject();
                    object.put("phoneType", Build.MODEL);
                    object.put("phoneVersion", Build.VERSION.SDK_INT);
                    object.put("softwareVersion", VersionUtils.getVersionName(App.getInstance()));
                    object.put("isOpen", isSuccess ? 1 : 0);
                    object.put("openDoorTime", currentTime);
                    // Falls back to 0 when no garden id is stored in preferences.
                    object.put("communityId", SPUtils.getInstance().getInt("garden_id", 0));
                    object.put("doorCode", doorMac);

                    SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getWritableDatabase();
                    ContentValues values = new ContentValues();

                    values.put(COLUMN_DATA, object.toString());
                    // Same value as openDoorTime; the read and delete compare against this column.
                    values.put(COLUMN_INSERT_TIME, currentTime);
                    db.insert(TABLE_NAME, null, values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void deleteOpenDoorData(final long updateTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getWritableDatabase();
                // Inclusive bound: with updateTime 1000, rows stamped 999 and 1000 go, 1001 stays.
                db.delete(TABLE_NAME, COLUMN_INSERT_TIME + " <= " + updateTime, null);
            }
        });
    }

    public static void uploadOpenDoorData(final RequestQueue queue) {
        // Posted first, so the table exists before the read runnable posted next queries it.
        isOpenDoorTableExist();
        getOpenDoorData(new GetDbData() {
            @Override
            public void getData(String data, long endTime) {
                // Rows are sent only when the read found at least one record.
                if (!TextUtils.isEmpty(data)) {
                    uploadOpenDoorDataToService(queue, data, endTime);
                }
            }
        });
    }

    private static void isOpenDoorTableExist() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getWritableDatabase();
                if (!isTableExists(db)) {
                    db.execSQL(DBOpenDoorUtils.SQL_CREATE_TABLE);
                }
            }
        });
    }

    /**
     * Counts sqlite_master entries of type table with this name; returns false if the query gives
     * no row.
     */
    private static boolean isTableExists(SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {
                "table", TABLE_NAME });
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            result = count > 0;
        }
        return result;
    }

    private static void uploadOpenDoorDataToService(final RequestQueue queue, final String data, final long endTime) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("data", data);
        VolleyUtils.post(queue, "https://app-server.example/app/community/door/log", params,
                new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Only a cn of exactly 0 clears rows; a missing or other cn leaves them for
                    // the next upload.
                    if (object.has("cn")) {
                        int cn = object.getInt("cn");
                        if (cn == 0) {
                            deleteOpenDoorData(endTime);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

}
