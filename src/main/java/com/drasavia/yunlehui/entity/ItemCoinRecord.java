/*
 * Converts a JSON array of coin transactions into records with a description, a gold amount and a
 * time.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoinRecord extends JsonParserBase {

    public String description;
    public int amount;
    public long time;

    /**
     * Receives the array itself rather than a wrapper object holding "list".
     */
    public static List<ItemCoinRecord> parserList(JSONArray data) throws JSONException {
        List<ItemCoinRecord> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            ItemCoinRecord item = new ItemCoinRecord();
            JSONObject object = data.getJSONObject(i);
            item.description = getString(object, "originName");
            // The amount comes from the "gold" key.
            item.amount = getInt(object, "gold");
            // useTime is stored as received, with no scaling to milliseconds.
            item.time = getLong(object, "useTime");
            items.add(item);
        }
        return items;
    }
}
