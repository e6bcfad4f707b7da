/*
 * Holds one alarm message and builds the list of them from a response string. The static parser
 * sets the private fields directly, and callers read them through the getters.
 */
package com.drasavia.yunlehui.smarthome.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警消息
 */
public class ItemSmartHomeAlert extends JsonParserBase {
    private int id;
    private String data;    // 报警内容
    private String time;    // 报警时间

    public int getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public String getTime() {
        return time;
    }

    /**
     * 报警消息列表：{"cn":0,"data":[{"id":..,"data":"..","time":".."}]}
     */
    public static List<ItemSmartHomeAlert> parserAlertData(String response) throws JSONException {
        List<ItemSmartHomeAlert> items = new ArrayList<>();
        // If getJSONArray gives null, the loop condition fails at once and an empty list is
        // returned.
        JSONArray array = getJSONArray(new JSONObject(response), "data");
        for (int i = 0; array != null && i < array.length(); i++) {
            // getJSONObject throws JSONException for an element that is not an object, which ends
            // the whole parse.
            JSONObject object = array.getJSONObject(i);
            ItemSmartHomeAlert item = new ItemSmartHomeAlert();
            item.id = getInt(object, "id");
            item.data = getStringNoneNull(object, "data");
            item.time = getStringNoneNull(object, "time");
            items.add(item);
        }
        return items;
    }
}
