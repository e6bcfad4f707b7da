/*
 * Holds the result of a prepaid-card recharge payment: a record ID, a total amount, a send type
 * and an image.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPrepaidCardRechargePay extends JsonParserBase {

    public int id;

    public double amount;

    public int type;

    public String image;

    /**
     * Maps "recordId" to id, "totalAmount" to amount and "sendType" to type. type is kept as the
     * raw integer.
     */
    public static ItemPrepaidCardRechargePay parser(JSONObject json) throws JSONException {
        ItemPrepaidCardRechargePay item = new ItemPrepaidCardRechargePay();
        item.id = getInt(json, "recordId");
        item.amount = getDouble(json, "totalAmount");
        item.type = getInt(json, "sendType");
        item.image = getString(json, "image");
        return item;
    }
}
