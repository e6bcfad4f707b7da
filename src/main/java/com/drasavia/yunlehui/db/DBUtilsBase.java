/*
 * Base for database helpers. Each insert or update takes the app-wide DBHelper through App, opens
 * a database and closes it straight after the call.
 */
package com.drasavia.yunlehui.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.drasavia.yunlehui.App;

public abstract class DBUtilsBase {
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so subclasses
     * must be created on a thread that has one.
     */
    protected Handler mHandler = new Handler();


    protected DBUtilsBase() {
    }

    protected DBHelper getDBHelper() {
        return DBHelper.getInstance(App.getInstance());
    }

    protected SQLiteDatabase getWritableDatabase() {
        return getDBHelper().getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        return getDBHelper().getReadableDatabase();
    }

    protected void insertData(String tableName, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        db.insert(tableName, null, cv);
        close(db, null);
    }

    protected void updateData(String tableName, ContentValues cv, String id) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows are matched on the id column, with the value bound as a query parameter.
        db.update(tableName, cv, "id = ?", new String[]{id});
        close(db, null);
    }


    /**
     * Either argument may be null. The database is closed before the cursor.
     */
    protected void close(SQLiteDatabase db, Cursor cursor) {
        if (db != null)
            db.close();
        if (cursor != null)
            cursor.close();
    }

    /**
     * Counts sqlite_master entries of type table with the given name. It returns false when the
     * count is zero or no row comes back.
     */
    protected boolean isTableExists(String tableName) {
        boolean isExists = false;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"table", tableName});
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            isExists = count <= 0 ? false : true;
        }
        return isExists;
    }
}
