/*
 * Stores, lists and removes download task rows through one writable database opened in the
 * constructor. A row's id is FileDownloadUtils.generateId of its url and path, so addTask deletes
 * any row with that id before inserting, keeping one row per url and path pair; getAllTasks reads
 * every row back as ItemDownloadTask objects.
 */
package com.drasavia.yunlehui.utils.filedownload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drasavia.yunlehui.App;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取视频缓存DB
 */

public class DownloadTasksDBUtils {

    public DownloadTasksDBUtils() {
        final DownloadTasksDBHelper helper = new DownloadTasksDBHelper(App.getInstance());
        // On first use this creates the database and runs the helper's onCreate.
        db = helper.getWritableDatabase();
    }

    public static final String TABLE_NAME = "tasks_manager";
    private final SQLiteDatabase db;

    public List<ItemDownloadTask> getAllTasks() {
        final Cursor c = db.rawQuery("SELECT * FROM " + DownloadTasksDBUtils.TABLE_NAME, null);
        final List<ItemDownloadTask> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                final ItemDownloadTask model = new ItemDownloadTask();
                model.setId(c.getInt(c.getColumnIndex("id")));
                model.setInfo(c.getString(c.getColumnIndex("info")));
                model.setUrl(c.getString(c.getColumnIndex("url")));
                model.setPath(c.getString(c.getColumnIndex("path")));

                list.add(model);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * 通过url和path增加一个task
     *
     * @param url  url
     * @param path path
     * @param info info
     * @return 成功时返回该task，失败返回null
     */
    public ItemDownloadTask addTask(String url, String path, String info) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            // An empty or null url or path returns null before any id is generated.
            return null;
        }

        final int id = FileDownloadUtils.generateId(url, path);
        final ItemDownloadTask model = new ItemDownloadTask();
        model.setId(id);
        model.setInfo(info);
        model.setUrl(url);
        model.setPath(path);
        // Without this delete, adding the same url and path again would clash on the primary key,
        // insert would return -1, and the method would return null.
        deleteTask(url, path);
        final boolean succeed = db.insert(TABLE_NAME, null, model.toContentValues()) != -1;
        return succeed ? model : null;
    }

    /**
     * 通过url、path删除一个task
     *
     * @param url  url
     * @param path path
     * @return 是否成功
     */
    public boolean deleteTask(final String url, final String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return false;
        }

        final int id = FileDownloadUtils.generateId(url, path);
        // A count of zero, meaning no row had this id, makes the method return false.
        final int delete = db.delete(TABLE_NAME, "id = " + id, null);
        return delete > 0;
    }
}
