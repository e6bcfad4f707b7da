/*
 * Represents one service time slot with a start, an end and an enabled flag, and parses a
 * two-level JSON array of them into groups of slots.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoodsServiceTime extends JsonParserBase {

    public long startTime;

    public long endTime;

    public boolean isEnable;

    /**
     * Each element of the outer array must itself be an array whose elements are slot objects. For
     * example, [[a, b], [c]] yields two groups, one of two slots and one of one. An empty inner
     * array yields an empty group, so group positions match the server's. Times are multiplied by
     * 1000, and isEnable is true only for 1.
     */
    public static ArrayList<ArrayList<ItemGoodsServiceTime>> parserList(JSONArray array) throws JSONException {
        ArrayList<ArrayList<ItemGoodsServiceTime>> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ArrayList<ItemGoodsServiceTime> subItems = new ArrayList<>();
            JSONArray subArray = array.getJSONArray(i);
            for (int j = 0; j < subArray.length(); j++) {
                JSONObject object = subArray.getJSONObject(j);
                ItemGoodsServiceTime item = new ItemGoodsServiceTime();
                item.startTime = getLong(object, "startTime") * 1000L;
                item.endTime = getLong(object, "endTime") * 1000L;
                item.isEnable = getInt(object, "isEnable") == 1;
                subItems.add(item);
            }
            items.add(subItems);
        }
        return items;
    }
}
