/*
 * Opens or creates a SQLite database file holding one table of download tasks, with an integer id
 * key plus info, url and path text columns; the table name comes from DownloadTasksDBUtils.
 */
package com.drasavia.yunlehui.utils.filedownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 视频缓存DB类
 */

public class DownloadTasksDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "download_file_tasks_manager.db";
    public static final int DATABASE_VERSION = 1;

    public DownloadTasksDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this statement from failing when the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadTasksDBUtils.TABLE_NAME +
                String.format("(%s INTEGER PRIMARY KEY, %s VARCHAR, %s VARCHAR, %s VARCHAR )"
                        , "id", "info", "url", "path"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
