/*
 * Turns each element of the "list" array into a usage record, mapping JSON keys onto differently
 * named fields. The time is converted from seconds to milliseconds.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCardRecord extends JsonParserBase {
    public String userName;
    public String position;
    public String rightName;
    public long time;

    public static List<ItemCardRecord> parserList(JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        List<ItemCardRecord> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemCardRecord item = new ItemCardRecord();
            JSONObject object = array.getJSONObject(i);
            // Field names differ from the keys: rightName comes from "title", userName from
            // "relation" and position from "place".
            item.rightName = getString(object, "title");
            item.userName = getString(object, "relation");
            item.position = getString(object, "place");
            // Seconds to milliseconds, e.g. 1600000000 becomes 1600000000000.
            item.time = getLong(object, "insertTime") * 1000;
            items.add(item);
        }
        return items;
    }
}
