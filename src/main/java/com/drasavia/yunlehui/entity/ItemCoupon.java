/*
 * One coupon type serves both list rows and the detail screen; the comments in the class mark
 * which fields each fills. parserList runs parserItem over the "list" array, and parserItem fills
 * the shared and list fields. parserDetail reads three sections of the response: "coupon" for the
 * coupon and store, "merchant" for merchant data and the deduction offer, and "allCouponList" for
 * related coupons. Both paths map the numeric status code onto Status; Normal is set only by
 * parserDetail.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCoupon extends JsonParserBase {

    //    共用
    public int id;//列表数据中优惠券对应的记录id
    /**
     * couponId is read separately from id, so a list row carries both the record id and the coupon
     * id.
     */
    public int couponId;
    public String title;
    public long startTime;
    public long endTime;
    public boolean hasDerate;

    //    列表
    public boolean isFromMall;
    public String merchantLogo;
    public String merchantName;
    public Status status;

    //    详情
    public String descUrl;
    public String instructions;
    public String password;
    public String storeName;
    public String storePhone;
    public int storeId;
    public int merchantId;
    public List<ItemNearbyCoupon> nearbyCoupons;

    //    dikou
    public String merchantDes;
    public String derateTitle;
    public String derateContent;
    public String derateUrl;

    /**
     * Server codes map as 0 to Got, 1 to Used, 2 to Disable and 3 to Overdue. Normal is assigned
     * only in parserDetail when id is 0.
     */
    public enum Status {
        Normal,//未领取
        Got,//已领取
        Used,//已使用
        Overdue,//已过期
        Disable
    }

    public static List<ItemCoupon> parserList(JSONObject data) throws JSONException {
        List<ItemCoupon> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        for (int i = 0; i < array.length(); i++) {
            items.add(parserItem(array.getJSONObject(i)));
        }
        return items;
    }

    /**
     * Private, and reached only through parserList.
     */
    private static ItemCoupon parserItem(JSONObject object) throws JSONException {
        ItemCoupon item = new ItemCoupon();
        item.id = getInt(object, "id");
        item.couponId = getInt(object, "couponId");
        item.merchantId = getInt(object, "merchantId");
        item.merchantLogo = getString(object, "merchantLogo");
        item.merchantName = getString(object, "merchantName");
        item.title = getString(object, "title");
        // Both times are scaled from seconds to milliseconds.
        item.startTime = getLong(object, "startTime") * 1000;
        item.endTime = getLong(object, "endTime") * 1000;
        // isFromMall is true only when useType is exactly 1.
        item.isFromMall = getInt(object, "useType") == 1;

        // A status code outside 0 to 3 matches no case and leaves status null.
        switch (getInt(object, "status")) {
            case 0:
                item.status = Status.Got;
                break;
            case 1:
                item.status = Status.Used;
                break;
            case 2:
                item.status = Status.Disable;
                break;
            case 3:
                item.status = Status.Overdue;
                break;
        }
        return item;
    }

    /**
     * Expects the full detail response holding the "coupon", "merchant" and "allCouponList"
     * sections.
     */
    public static ItemCoupon parserDetail(JSONObject data) throws JSONException {
        ItemCoupon item = new ItemCoupon();
        JSONObject couponObject = getJSONObject(data, "coupon");
        item.id = getInt(couponObject, "id");
        item.couponId = getInt(couponObject, "couponId");
        item.title = getString(couponObject, "title");
        item.startTime = getLong(couponObject, "startTime") * 1000;
        item.endTime = getLong(couponObject, "endTime") * 1000;
        item.isFromMall = getInt(couponObject, "useType") == 1;
        item.instructions = getString(couponObject, "instructions");
        item.descUrl = getString(couponObject, "descUrl");

        // An id of 0 is treated as not yet claimed: the status becomes Normal and neither password
        // nor the status code is read. Any other id reads both, using the same 0 to 3 mapping as
        // the list.
        if (item.id == 0) {
            item.status = Status.Normal;
        } else {
            item.password = getString(couponObject, "password");
            switch (getInt(couponObject, "status")) {
                case 0:
                    item.status = Status.Got;
                    break;
                case 1:
                    item.status = Status.Used;
                    break;
                case 2:
                    item.status = Status.Disable;
                    break;
                case 3:
                    item.status = Status.Overdue;
                    break;
            }
        }

        item.storeId = getInt(couponObject, "storeId");
        item.storeName = getString(couponObject, "storeName");
        item.storePhone = getString(couponObject, "storePhone");
        item.merchantId = getInt(couponObject, "merchantId");

        // Logo and name come from the merchant section under the keys "logo" and "name", unlike
        // the list path, which reads them from the coupon row.
        JSONObject merchantObject = getJSONObject(data, "merchant");
        item.merchantLogo = getString(merchantObject, "logo");
        item.merchantName = getString(merchantObject, "name");

        item.merchantDes = getString(merchantObject, "desc");
        // The three deduction fields are read only when derateStatus is 1; otherwise they stay
        // null.
        item.hasDerate = getInt(merchantObject, "derateStatus") == 1;
        if (item.hasDerate) {
            item.derateTitle = getString(merchantObject, "derateTitle");
            item.derateContent = getString(merchantObject, "derateContent");
            item.derateUrl = getString(merchantObject, "derateUrl");
        }

        // The related coupons are parsed by ItemNearbyCoupon from the "allCouponList" array.
        JSONArray couponsArray = getJSONArray(data, "allCouponList");
        item.nearbyCoupons = ItemNearbyCoupon.parserList(couponsArray);
        return item;
    }
}
