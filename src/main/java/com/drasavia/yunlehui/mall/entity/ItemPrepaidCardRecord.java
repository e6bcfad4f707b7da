/*
 * Turns the "list" array of a JSON response into ItemPrepaidCardRecord objects, one per array
 * element and in the same order, reading each element's title, amountString and insertTime through
 * the JsonParserBase helpers.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPrepaidCardRecord extends JsonParserBase {

    /**
     * [{"title":"返点点卡充值","amountString":"1608.00点卡","insertTime":1496390715291},
     * {"title":"返点点卡充值","amountString":"1.00点卡","insertTime":1495937158613},
     * {"title":"返点点卡充值","amountString":"1.00点卡","insertTime":1495860433457}]
     */
    public String title;
    public String amountString;
    public long insertTime;

    public static List<ItemPrepaidCardRecord> parserList(JSONObject responseObject) throws JSONException {
        List<ItemPrepaidCardRecord> items = new ArrayList<>();
        JSONArray array = getJSONArray(responseObject, "list");
        // Each pass builds a new record, so entries share no state, and an empty array gives an
        // empty list rather than null.
        for (int i = 0; i < array.length(); i++) {
            ItemPrepaidCardRecord item = new ItemPrepaidCardRecord();
            JSONObject object = array.getJSONObject(i);
            item.title = getString(object, "title");
            item.amountString = getString(object, "amountString");
            item.insertTime = getLong(object, "insertTime");
            items.add(item);
        }
        return items;
    }

}
