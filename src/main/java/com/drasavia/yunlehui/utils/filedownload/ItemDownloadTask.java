/*
 * Holds one download task's id, info, url and path, set through the setters. toContentValues turns
 * them into a database row whose keys are those four column names.
 */
package com.drasavia.yunlehui.utils.filedownload;

import android.content.ContentValues;

/**
 * 视频缓存DB中的一条下载任务
 */

public class ItemDownloadTask {
    private int id;
    private String info;
    private String url;
    private String path;

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * String fields that were never set go in as null values, and id defaults to 0.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("info", info);
        cv.put("url", url);
        cv.put("path", path);
        return cv;
    }
}
