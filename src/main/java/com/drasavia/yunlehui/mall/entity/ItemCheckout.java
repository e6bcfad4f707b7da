/*
 * Collects what a checkout screen shows from one response: totals, the default delivery address,
 * card and coupon eligibility, the cart id list and the goods lines. parser fills all of these in
 * one pass and leaves type and stepOneParams unset.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.mall.activity.ActivityMallCheckout;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCheckout extends JsonParserBase {
    public ActivityMallCheckout.Type type;
    public int storeId;
    public double discount;
    public double shipping;
    public double amount;
    public String address;
    public String userName;
    public String userPhone;
    public String goodsCartIds;
    public List<ItemCart> goodsItems;
    public boolean hasEnableCard;
    public boolean hasEnableCoupon;
    public boolean isDefault;
    public int addressId;
    public boolean isShowServiceTime;
    public ArrayList<ArrayList<ItemGoodsServiceTime>> serviceTimes;

    public static ItemCheckout parser(JSONObject data, int storeId) throws JSONException {
        ItemCheckout item = new ItemCheckout();
        item.storeId = storeId;
        item.discount = getDouble(data, "totalDiscount");
        item.shipping = getDouble(data, "totalFreight");
        item.amount = getDouble(data, "totalAmount");

        // The address string joins province, city, county and detail names with no separators.
        JSONObject address = getJSONObject(data, "defaultAddress");
        item.address = getStringNoneNull(address, "proviceName") + getStringNoneNull(address, "cityName")
                + getStringNoneNull(address, "countyName") + getStringNoneNull(address, "detail");
        item.addressId = getInt(address, "addressId");
        item.userName = getString(address, "userName");
        item.userPhone = getString(address, "phone");
        // Each flag here is true only for the value 1.
        item.isDefault = getInt(address, "isDefault") == 1;

        item.hasEnableCard = getInt(data, "canUsedCard") == 1;
        item.hasEnableCoupon = getInt(data, "canUsedCoupon") == 1;

        item.goodsCartIds = getString(data, "cartIdList");

        item.goodsItems = new ArrayList<>();
        JSONArray cartArray = getJSONArray(data, "goodsList");
        JSONObject goodsObject;
        ItemCart goodsItem;
        for (int i = 0; i < cartArray.length(); i++) {
            goodsObject = cartArray.getJSONObject(i);
            // Each goods line reuses ItemCart with only the fields read below. storeId,
            // allowMaxNum and storeName keep their Java defaults of 0 or null, status stays null
            // and isChecked stays true.
            goodsItem = new ItemCart();
            goodsItem.cartId = getInt(goodsObject, "cartId");
            goodsItem.goodsId = getInt(goodsObject, "goodsId");
            goodsItem.goodsName = getString(goodsObject, "goodsName");
            goodsItem.goodsPrice = getDouble(goodsObject, "goodsPrice");
            goodsItem.goodsImage = getString(goodsObject, "goodsImage");
            goodsItem.goodsCount = getInt(goodsObject, "goodsNum");
            goodsItem.attributeId = getInt(goodsObject, "attributeId");
            goodsItem.attributeName = getString(goodsObject, "attributeName");

            // The flag turns on if any line has the service time template enabled. serviceTimes
            // then holds the list parsed from the last such line, since each match overwrites it.
            // If no line has the template, serviceTimes stays null.
            if (getInt(goodsObject, "openServiceTimeTemplate") == 1) {
                item.isShowServiceTime = true;
                item.serviceTimes = ItemGoodsServiceTime.parserList(getJSONArray(goodsObject, "serviceTimeTemplate"));
            }
            item.goodsItems.add(goodsItem);
        }
        return item;
    }

    public HashMap<String, String> stepOneParams;
}
