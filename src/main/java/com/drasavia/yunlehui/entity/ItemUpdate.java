/*
 * Reads an update check reply: hasUpdate is true only when status equals exactly 1, and the update
 * notes and download url are copied as strings.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemUpdate extends JsonParserBase {

    /** 是否可升级 */
    public boolean hasUpdate;

    /** 更新内容 */
    public String updateContent;

    /** 软件下载地址 */
    public String apkUrl;

    public static ItemUpdate parser(JSONObject data) throws JSONException {
        ItemUpdate item = new ItemUpdate();
        item.hasUpdate = getInt(data, "status") == 1;
        item.updateContent = getString(data, "info");
        item.apkUrl = getString(data, "url");
        return item;
    }
}
