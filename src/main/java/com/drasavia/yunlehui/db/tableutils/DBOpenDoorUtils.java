/*
 * Keeps a local log of door-open attempts and sends it to the server in batches. Each save inserts
 * a JSON record with device, app and community details, plus its insert time in milliseconds. An
 * upload reads every row inserted before a snapshot time, combines them into one JSON array and
 * posts it. When the server answers with code 0, it deletes rows up to that same snapshot. All
 * database reads, writes and deletes run as tasks posted to mHandler, so they happen in posting
 * order after the calling method returns.
 */
package com.drasavia.yunlehui.db.tableutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.DBUtilsBase;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VersionUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBOpenDoorUtils extends DBUtilsBase {

    public static final String TABLE_NAME = "tb_open_door_data";
    public static final String SQL_CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ( data text , insert_time Integer) ";

    private static final String COLUMN_INSERT_TIME = "insert_time";
    private static final String COLUMN_DATA = "data";

    private static DBOpenDoorUtils sInstance;

    public static DBOpenDoorUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DBOpenDoorUtils();
        }
        return sInstance;
    }

    /**
     * Reads the queued records and hands them to callBack together with the snapshot time. The
     * caller later passes that time to deleteOpenDoorData to clear what was sent.
     */
    public void getOpenDoorData(final GetOpenDoorData callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    long currentTime = System.currentTimeMillis();
                    SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getReadableDatabase();
                    cursor = db.query(TABLE_NAME, new String[]{COLUMN_DATA}
                            , COLUMN_INSERT_TIME + " < " + currentTime
                            , null, null, null, null);
                    JSONArray array = new JSONArray();
                    if (cursor.moveToFirst()) {
                        do {
                            String data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                            if (data != null) {
                                array.put(new JSONObject(data));
                            }
                        } while (cursor.moveToNext());
                    }
                    // An empty table yields null rather than "[]", which uploadOpenDoorData treats
                    // as nothing to send. If any row fails to parse as JSON, the catch ends the
                    // task and the callback is never called.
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

    /**
     * Records one attempt. isOpen is stored as 1 or 0, and communityId comes from the garden_id
     * preference with 0 as the default. The same millisecond time goes into both openDoorTime and
     * insert_time.
     */
    public void saveOpenDoorData(final boolean isSuccess, final String doorMac) {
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
                    object.put("communityId", SPUtils.getInstance().getInt("garden_id", 0));
                    object.put("doorCode", doorMac);
                    SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_DATA, object.toString());
                    values.put(COLUMN_INSERT_TIME, currentTime);
                    db.insert(TABLE_NAME, null, values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteOpenDoorData(final long updateTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DBHelper.getInstance(App.getInstance()).getWritableDatabase();
                // The bound is inclusive, so passing the snapshot from getOpenDoorData removes
                // every row that was read for the upload.
                db.delete(TABLE_NAME, COLUMN_INSERT_TIME + " <= " + updateTime, null);
            }
        });
    }

    public void uploadOpenDoorData(final RequestQueue queue) {
        // The table check runs synchronously on the caller's thread, before the read task is
        // posted. The upload starts only when the read produced a non-empty array.
        isOpenDoorTableExist();
        getOpenDoorData(new GetOpenDoorData() {
            @Override
            public void getData(String data, long endTime) {
                if (!TextUtils.isEmpty(data)) {
                    uploadOpenDoorDataToService(queue, data, endTime);
                }
            }
        });
    }

    private void isOpenDoorTableExist() {
        if (!isTableExists(TABLE_NAME)) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(SQL_CREATE_TABLE);
        }
    }

    private void uploadOpenDoorDataToService(final RequestQueue queue, String data, final long endTime) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("data", data);
        VolleyUtils.post(queue, Constants.URL_ROOT + "/app/community/door/log", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 marks a successful upload. Other codes and network errors (onError
                    // is empty) leave the rows in place, so they are sent again on the next
                    // upload.
                    if (baseResponse.cn == 0) {
                        deleteOpenDoorData(endTime);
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

    public interface GetOpenDoorData {
        void getData(String data, long endTime);
    }
}
