/*
 * Describes one refund request: its order reference, amounts, reasons, merchant and platform
 * review states and images. When the server asks for it, the request also carries return shipping
 * data. parserList reads each element of the "refund" array into a new instance in one pass. The
 * shipping fields are filled only when the add-shipping flag is set.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrderRefund extends JsonParserBase {

    public String refundSn;

    public int orderId;

    public String orderSn;

    public double orderAmount;

    public int status;

    public String statusName;

    public double amount;

    public String reason;

    public long insertTime;

    public String passReason;

    public String refuseReason;

    public String platformPassReason;

    public String platformRefuseReason;

    public String merchantStatusName;

    public long merchantStatusTime;

    public String platformStatusName;

    public long platformStatusTime;

    public List<String> images;

    public boolean isShowShipping;

    public String shippingComName;

    public String shippingNum;

    public String shippingViewUrl;

    /**
     * "insertTime", "merchantStatusTime" and "platformStatusTime" are multiplied by 1000. An empty
     * "refund" array gives an empty list, and items keep the server's order.
     */
    public static List<ItemOrderRefund> parserList(JSONObject json) throws JSONException {
        List<ItemOrderRefund> items = new ArrayList<>();

        JSONArray array = getJSONArray(json, "refund");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemOrderRefund item = new ItemOrderRefund();
            item.refundSn = getString(object, "refundSn");
            item.orderId = getInt(object, "orderId");
            item.orderSn = getString(object, "orderSn");
            item.orderAmount = getDouble(object, "orderAmount");
            item.status = getInt(object, "status");
            item.statusName = getString(object, "statusName");
            item.amount = getDouble(object, "amount");
            item.reason = getString(object, "reason");
            item.insertTime = getLong(object, "insertTime") * 1000L;
            item.passReason = getString(object, "passReason");
            item.refuseReason = getString(object, "refuseReason");
            item.platformPassReason = getString(object, "platformPassReason");
            item.platformRefuseReason = getString(object, "platformRefuseReason");
            item.merchantStatusName = getString(object, "merchantStatusName");
            item.merchantStatusTime = getLong(object, "merchantStatusTime") * 1000L;
            item.platformStatusName = getString(object, "platformStatusName");
            item.platformStatusTime = getLong(object, "platformStatusTime") * 1000L;
            // Each refund gets its own list of image strings, kept in array order.
            item.images = new ArrayList<>();
            JSONArray imageArray = getJSONArray(object, "images");
            for (int j = 0; j < imageArray.length(); j++) {
                item.images.add(imageArray.getString(j));
            }
            // isShowShipping is true only when "isShowAddShipButton" is 1, and only then is
            // "refundShip" read. For any other value, shippingComName, shippingNum and
            // shippingViewUrl stay null.
            item.isShowShipping = getInt(object, "isShowAddShipButton") == 1;
            if (item.isShowShipping) {
                JSONObject shipping = getJSONObject(object, "refundShip");
                item.shippingComName = getString(shipping, "shippingComName");
                item.shippingNum = getString(shipping, "shippingNum");
                item.shippingViewUrl = getString(shipping, "shippingViewUrl");
            }

            items.add(item);
        }

        return items;
    }
}
