/*
 * Records one price adjustment on an order: its amount, when it happened and a reason. One record
 * is parsed from each object in a JSON array.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrderPriceDifference extends JsonParserBase {

    public double amount;

    public long time;

    public String reason;

    /**
     * Called by ItemOrder.parserSingle with the "orderDif" array. "insertTime" is multiplied by
     * 1000 and "remark" becomes reason. An empty array gives an empty list.
     */
    public static ArrayList<ItemOrderPriceDifference> parserList(JSONArray array) throws JSONException {
        ArrayList<ItemOrderPriceDifference> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemOrderPriceDifference item = new ItemOrderPriceDifference();
            item.amount = getDouble(object, "amount");
            item.time = getLong(object, "insertTime") * 1000L;
            item.reason = getString(object, "remark");
            items.add(item);
        }
        return items;
    }
}
