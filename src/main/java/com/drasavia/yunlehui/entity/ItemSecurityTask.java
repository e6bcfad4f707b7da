/*
 * Turns a server JSON object into a list of patrol tasks. Each element of the "list" array becomes
 * one task with its name, start and end time, status and the names of its checkpoints.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡检任务
 */
public class ItemSecurityTask extends JsonParserBase {
    public String name;
    public long startTime;
    public long endTime;
    public int status; // 0 未开始, 1 进行中, 2 已完成
    public List<String> points; // 巡检点

    public static List<ItemSecurityTask> parserSecurityTask(JSONObject data) throws JSONException {
        List<ItemSecurityTask> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemSecurityTask item = new ItemSecurityTask();
            item.name = getString(object, "name");
            // Server times are in seconds and are stored as milliseconds, so 1600000000 becomes
            // 1600000000000.
            item.startTime = getLong(object, "startTime") * 1000;
            item.endTime = getLong(object, "endTime") * 1000;
            item.status = getInt(object, "status");
            item.points = new ArrayList<>();
            JSONArray pointArray = getJSONArray(object, "points");
            // A task with no "points" array gets an empty list, not null.
            for (int j = 0; pointArray != null && j < pointArray.length(); j++) {
                // Only each checkpoint's "name" is kept.
                item.points.add(getString(pointArray.getJSONObject(j), "name"));
            }
            items.add(item);
        }
        return items;
    }
}
