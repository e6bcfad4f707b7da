/*
 * Holds one order as parsed from the server: identifiers, store and buyer data, money amounts,
 * status, shipping, payment, the ordered goods lines and a refund summary. parserList walks the
 * "list" array and passes each element to parserSingle. parserSingle also builds price-difference
 * records through ItemOrderPriceDifference.parserList and uses ItemCart to hold each goods line.
 * Every timestamp is multiplied by 1000 as it is read.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOrder extends JsonParserBase {

    /**
     * Known values of the status field. parserSingle stores the raw "status" number, so a code
     * outside these five is kept as it is.
     */
    public static final int STATUS_CANCELED = 10;
    public static final int STATUS_PAYING = 20;
    public static final int STATUS_PRE_SHIPPING = 30;
    public static final int STATUS_SHIPPING = 40;
    public static final int STATUS_FINISHED = 50;

    public int orderId;

    public String orderSn;

    public String orderName;

    public int storeId;

    public String storeName;

    public String storePhone;

    public int buyerId;

    public String buyerName;

    public double totalAmount;

    public double freight;

    public double goodsAmount;

    public double totalDiscount;

    public String serviceTime;

    /**
     * Price adjustments for this order, parsed from the "orderDif" array.
     */
    public ArrayList<ItemOrderPriceDifference> priceDifferenceRecords;

    public String buyerMessage;

    /**
     * Goods lines of the order, filled by parserSingle in server order.
     */
    public ArrayList<ItemCart> goodsItems;

    public String addressString;

    public String receiveUsername;

    public String receivePhone;

    public int status;

    public String statusName;

    public String cancelReason;

    public long cancelTime;

    public long updateTime;

    public String shippingCom;

    public String shippingComName;

    public String shippingNum;

    public String shippingViewUrl;

    public long insertTime;

    public long receiveTime;

    public long shippingTime;

    public String paySn;

    public String payType;

    public String payTypeName;

    public long payTime;

    public String payStatus;

    public int refundId;

    public int refundStatusId;

    public String refundStatusName;

    public double refundAmount;

    /**
     * Keeps the server's order. An element that is not a JSON object makes getJSONObject throw,
     * and the whole list is lost rather than partly returned.
     */
    public static List<ItemOrder> parserList(JSONObject json) throws JSONException {
        JSONArray array = getJSONArray(json, "list");

        List<ItemOrder> items = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemOrder item = parserSingle(object);
            items.add(item);
        }

        return items;
    }

    /**
     * Reads every key from the same object in one pass. Nested data comes from the "orderDif"
     * array, the "goods" array and the "refund" object.
     */
    public static ItemOrder parserSingle(JSONObject object) throws JSONException {
        ItemOrder item = new ItemOrder();

        item.orderId = getInt(object, "id");
        item.orderSn = getString(object, "orderSn");
        item.orderName = getString(object, "orderName");
        item.storeId = getInt(object, "storeId");
        item.storeName = getString(object, "storeName");
        item.storePhone = getString(object, "storePhone");
        item.buyerId = getInt(object, "buyerId");
        item.buyerName = getString(object, "buyerName");
        item.totalAmount = getDouble(object, "totalAmount");
        item.freight = getDouble(object, "freight");
        item.goodsAmount = getDouble(object, "goodsAmount");
        item.totalDiscount = getDouble(object, "totalDicount");
        item.serviceTime = getString(object, "serviceTime");
        JSONArray diffs = getJSONArray(object, "orderDif");
        item.priceDifferenceRecords = ItemOrderPriceDifference.parserList(diffs);
        item.buyerMessage = getString(object, "buyerMessage");
        item.addressString = getString(object, "addressString");
        item.receiveUsername = getString(object, "receiveUsername");
        item.receivePhone = getString(object, "receivePhone");
        item.status = getInt(object, "status");
        item.statusName = getString(object, "statusName");
        item.cancelReason = getString(object, "cancelReason");
        // Times are multiplied by 1000, so a cancelTime of 1600000000 is stored as 1600000000000,
        // and a zero stays zero. The same scaling applies to the update, insert, receive, shipping
        // and pay times.
        item.cancelTime = getLong(object, "cancelTime") * 1000L;
        item.updateTime = getLong(object, "updateTime") * 1000L;
        item.shippingCom = getString(object, "shippingCom");
        item.shippingComName = getString(object, "shippingComName");
        item.shippingNum = getString(object, "shippingNum");
        item.shippingViewUrl = getString(object, "shippingViewUrl");
        item.insertTime = getLong(object, "insertTime") * 1000L;
        item.receiveTime = getLong(object, "receiveTime") * 1000L;
        item.shippingTime = getLong(object, "shippingTime") * 1000L;

        item.paySn = getString(object, "paySn");
        item.payType = getString(object, "payType");
        item.payTypeName = getString(object, "payTypeName");
        item.payTime = getLong(object, "payTime") * 1000L;
        item.payStatus = getString(object, "payStatus");

        // Each goods line is an ItemCart holding goodsId, attributeId, attributeName, goodsName,
        // goodsPrice, goodsCount and goodsImage. The goods count comes from the "goodsNum" key.
        JSONArray cartArray = getJSONArray(object, "goods");
        item.goodsItems = new ArrayList<>();
        for (int j = 0; j < cartArray.length(); j++) {
            ItemCart subItem = new ItemCart();
            JSONObject child = cartArray.getJSONObject(j);
            subItem.goodsId = getInt(child, "goodsId");
            subItem.attributeId = getInt(child, "goodsAttributeId");
            subItem.attributeName = getString(child, "goodsAttributeName");
            subItem.goodsName = getString(child, "goodsName");
            subItem.goodsPrice = getDouble(child, "goodsPrice");
            subItem.goodsCount = getInt(child, "goodsNum");
            subItem.goodsImage = getString(child, "goodsImage");
            item.goodsItems.add(subItem);
        }

        // Refund data comes from a nested "refund" object and is read for every order, whatever
        // its status. Its four values fill the refund fields of the order.
        JSONObject refund = getJSONObject(object, "refund");
        item.refundId = getInt(refund, "refundId");
        item.refundStatusId = getInt(refund, "status");
        item.refundStatusName = getString(refund, "statusName");
        item.refundAmount = getDouble(refund, "amount");
        return item;
    }
}
