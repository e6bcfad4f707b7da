/*
 * Carries the identifiers and amount of an order payment, taken from a server response plus a
 * store ID supplied by the caller.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPay extends JsonParserBase {

    public int storeId;

    public int orderId;

    public String orderSn;

    public int orderPayId;

    public String orderPaySn;

    public double orderAmount;

    public String orderName;

    /**
     * storeId is not read from json; it is copied from the argument. The other values come from
     * "orderId", "orderSn", "orderPayId", "orderPaySn", "orderAmount" and "orderName".
     */
    public static ItemPay parser(JSONObject json, int storeId) throws JSONException {
        ItemPay item = new ItemPay();
        item.storeId = storeId;
        item.orderId = getInt(json, "orderId");
        item.orderSn = getString(json, "orderSn");
        item.orderPayId = getInt(json, "orderPayId");
        item.orderPaySn = getString(json, "orderPaySn");
        item.orderAmount = getDouble(json, "orderAmount");
        item.orderName = getString(json, "orderName");
        return item;
    }
}
