/*
 * Converts an elevator request's "log" array into entries with a label, remark, time, status and
 * the adjustment and cleaning results.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemElevatorServiceLog extends JsonParserBase {
    public String label;
    public String remark;
    /**
     * insertTime is kept as the string received, unlike the numeric time in ItemElevatorService.
     */
    public String insertTime;
    public int status; // 0等待管理员处理， 1完成， 2再次处理, 3 无法处理
    public int adjustment; // 0无调试，1已调试
    public String adjustmentRemark;
    public int clean; // 0不用清洁，1已清洁
    public String cleanRemark;

    public static ArrayList<ItemElevatorServiceLog> parserList(JSONArray array) throws JSONException {
        ArrayList<ItemElevatorServiceLog> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemElevatorServiceLog item = new ItemElevatorServiceLog();
            JSONObject object = array.getJSONObject(i);
            item.label = getString(object, "label");
            item.remark = getString(object, "remark");
            item.insertTime = getString(object, "insertTime");
            // The server code is shifted down by one to fit the 0-based codes in the field
            // comment, so 1 becomes 0 and 3 becomes 2.
            item.status = getInt(object, "status") - 1;
            // adjustment and clean are stored as raw 0 or 1 flags, each with its own remark.
            item.adjustment = getInt(object, "adjustment");
            item.adjustmentRemark = getString(object, "adjustmentRemark");
            item.clean = getInt(object, "clean");
            item.cleanRemark = getString(object, "cleanRemark");
            items.add(item);
        }
        return items;
    }
}
