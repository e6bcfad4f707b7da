/*
 * Opens the app's SQLite database, holding a key-to-text cache table and a door-opening log table.
 * Access goes through one shared instance built on the application context. The first open creates
 * both tables, and the cache table is read and written as one text value per key.
 */
package com.drasavia.yunlehui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;

/**
 * 本地数据库：接口数据缓存表（id -> data）与开门记录表
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "yunlehui.db";
    /**
     * onUpgrade does nothing, so raising this number would keep the existing tables as they are.
     */
    private static final int DB_VERSION = 1;

    /** 开门记录表，列与 tableutils/DBOpenDoorUtils 一致 */
    private static final String SQL_CREATE_OPEN_DOOR_TABLE = " create table if not exists tb_open_door_data ( data text , insert_time Integer) ";

    private static DBHelper sInstance;

    private final Context mContext;

    public static synchronized DBHelper getInstance(Context context) {
        // The instance is tied to the application context; it is only rebuilt if a different
        // application context is passed.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBCacheUtils.SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_OPEN_DOOR_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存缓存数据，已有则更新
     */
    public void saveOrUpdate(String key, String data) {
        ContentValues values = new ContentValues();
        values.put("id", key);
        values.put("data", data);
        // CONFLICT_REPLACE turns an insert with an existing id into a replace of that row, as long
        // as the cache table's id column is unique or a primary key.
        getWritableDatabase().insertWithOnConflict(DBCacheUtils.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 读取缓存数据，没有时返回 null
     */
    public String getData(String key) {
        Cursor cursor = getReadableDatabase().query(DBCacheUtils.TABLE_NAME, new String[]{"data"}, "id = ?",
                new String[]{key}, null, null, null);
        // Only the first matching row is read; a key with no row gives null.
        String data = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return data;
    }

    /**
     * Callback type that receives cached text as a string.
     */
    public interface GetDbData {
        void getData(String data);
    }
}
