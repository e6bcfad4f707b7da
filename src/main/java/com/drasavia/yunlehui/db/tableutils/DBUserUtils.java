/*
 * Caches one text payload per user id in a SQLite table that is created the first time it is
 * needed. The public saveData and getData only post a task to mHandler, and each task runs
 * checkTableExist before it touches the table, so callers never need to create the table
 * themselves. Reads go through the private getData. saveOrUpdate uses that read to decide between
 * no write, an update or an insert. Lookups are delivered through the supplied callback from
 * inside the posted task rather than returned.
 */
package com.drasavia.yunlehui.db.tableutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.DBUtilsBase;

public class DBUserUtils extends DBUtilsBase {

    public static final String TABLE_NAME = "tb_user_data";
    /**
     * The id column is the primary key, so a user id maps to at most one row; data is the second
     * column, which the cursor read relies on.
     */
    public static final String SQL_CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ( id text primary key , data text )  ";

    private static DBUserUtils sInstance;

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static DBUserUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DBUserUtils();
        }
        return sInstance;
    }

    public void saveData(final String userId, final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                saveOrUpdate(userId, data);
            }
        });
    }

    public void getData(final String userId, final DBHelper.GetDbData callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkTableExist();
                // Calls the private one-argument getData, so the callback receives null when no
                // row exists for userId.
                callBack.getData(getData(userId));
            }
        });
    }

    /**
     * data must be non-null because equals is called on it. If the stored value is "a" and data is
     * "a", nothing is written. If no row exists, cachedData is null and the row is inserted;
     * otherwise it is updated.
     */
    private void saveOrUpdate(String id, String data) {
        String cachedData = getData(id);
        if (!data.equals(cachedData)) {
            if (cachedData != null) {
                updateData(id, data);
            } else {
                insertData(id, data);
            }
        }
    }

    private String getData(String id) {
        String sql = "select * from " + TABLE_NAME + " where id = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        String result = null;
        // Because id is unique, this loop sees at most one row. Index 1 is the data column from
        // the create statement's (id, data) order.
        while (cursor.moveToNext()) {
            result = cursor.getString(1);
        }
        close(null, cursor);
        return result;
    }

    private void insertData(String id, String data) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("data", data);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    private void updateData(String id, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[]{id});
    }

    private void checkTableExist() {
        // Skipped when the table is already present; the "if not exists" clause also makes a
        // repeated create harmless.
        if (!isTableExists(TABLE_NAME)) {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(SQL_CREATE_TABLE);
        }
    }
}
