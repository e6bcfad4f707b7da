/*
 * Carries the full detail of one goods item, parsed from a single JSON object: prices, images,
 * store data, flags, a status, the variants and an optional service-time schedule. parserSingle
 * fills everything in one pass. It hands each variant to ItemGoodsAttribute.parserSingle and the
 * schedule to ItemGoodsServiceTime.parserList. chosenAttribute and count hold the current
 * selection and are preset only when there is a single variant.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoodsDetail extends JsonParserBase {

    public enum Status {
        Normal, Unavailable, Illegal
    }

    /**
     * 该商品的唯一ID
     */
    public int id;

    /**
     * 商品名称
     */
    public String name;

    /**
     * 商品原价
     */
    public double originalPrice;

    /**
     * 商品售价
     */
    public double price;

    /**
     * 商品图片网络地址链表
     */
    public List<String> images;

    /**
     * 运费
     */
    public double shippingFee;

    /**
     * 描述
     */
    public String description;

    /**
     * 详情页地址
     */
    public String detailUrl;

    /**
     * 所属门店ID
     */
    public int storeId;

    /**
     * 所属门店名称
     */
    public String storeName;

    /**
     * 所属门店电话
     */
    public String storePhone;

    /**
     * 是否为虚拟商品(卡券)
     */
    public boolean isVirtual;

    /**
     * 是否收藏过
     */
    public boolean isCollected;

    /**
     * 该商品当前服务状态
     * 该值为Normal时，说明该商品当前可购买
     * 该值为Unavailable时，说明该商品当前不可购买
     * 该值为Illegal时，说明该商品信息在当前平台是非法的
     */
    public Status status;

    public boolean isShowServiceTime;

    public long serviceStartTime;

    public long serviceEndTime;

    /**
     * Each inner list is one group from the nested "serviceTimeTemplate" array. This stays null
     * unless isShowServiceTime is true.
     */
    public ArrayList<ArrayList<ItemGoodsServiceTime>> serviceTimes;

    public List<ItemGoodsAttribute> attributes;

    public ItemGoodsAttribute chosenAttribute;

    public int count;

    public boolean isShowCoupon;

    public int merchantId;

    public String recommend;

    public static ItemGoodsDetail parserSingle(JSONObject object) throws JSONException {
        ItemGoodsDetail item = new ItemGoodsDetail();
        item.id = getInt(object, "id");
        item.name = getString(object, "name");
        item.originalPrice = getDouble(object, "disablePrice");
        item.price = getDouble(object, "salePrice");
        item.images = new ArrayList<>();
        JSONArray array = getJSONArray(object, "images");
        for (int i = 0; i < array.length(); i++) {
            item.images.add(array.getString(i));
        }
        item.shippingFee = getDouble(object, "freight");
        item.description = getString(object, "adWord");
        item.detailUrl = getString(object, "contentUrl");
        item.storeId = getInt(object, "storeId");
        item.storeName = getString(object, "storeName");
        item.storePhone = getString(object, "storePhone");
        // Both flags are true only when the key holds exactly 1. A value of 0, 2 or any other
        // number gives false.
        item.isVirtual = getInt(object, "isVirtualGoods") == 1;
        item.isCollected = getInt(object, "isFavorite") == 1;
        int status = getInt(object, "status");
        // Only 10 maps to Illegal and only 0 maps to Unavailable. Every other code, for example 1
        // or 20, counts as Normal.
        if (status == 10) {
            item.status = Status.Illegal;
        } else if (status == 0) {
            item.status = Status.Unavailable;
        } else {
            item.status = Status.Normal;
        }

        item.attributes = new ArrayList<>();
        JSONArray attributes = getJSONArray(object, "attribute");
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            item.attributes.add(ItemGoodsAttribute.parserSingle(attribute));
        }

        // With exactly one variant, chosenAttribute is set to it and count becomes 1. With zero or
        // several variants, chosenAttribute stays null and count stays 0.
        if (item.attributes.size() == 1) {
            item.chosenAttribute = item.attributes.get(0);
            item.count = 1;
        }

        item.isShowCoupon = getInt(object, "isShowCoupon") == 1;
        item.merchantId = getInt(object, "merchantId");

        item.isShowServiceTime = getInt(object, "openServiceTimeTemplate") == 1;
        // The schedule is read only when "openServiceTimeTemplate" is 1. Otherwise the start and
        // end times stay 0 and serviceTimes stays null, so readers must check isShowServiceTime
        // first.
        if (item.isShowServiceTime) {
            JSONObject systemServiceTime = getJSONObject(object, "systemServiceTime");
            // Server values are multiplied by 1000, so 1600000000 becomes 1600000000000, the same
            // scaling that ItemGoodsServiceTime applies.
            item.serviceStartTime = getLong(systemServiceTime, "startTime") * 1000L;
            item.serviceEndTime = getLong(systemServiceTime, "endTime") * 1000L;

            item.serviceTimes = ItemGoodsServiceTime.parserList(getJSONArray(object, "serviceTimeTemplate"));
        }

        item.recommend = getString(object, "recommend");

        return item;
    }
}
