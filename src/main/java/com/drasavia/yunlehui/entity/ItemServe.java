/*
 * Flat model shared by the home service list, the global notification list and the personal center
 * menu. Every entry point goes through parserGeneralServeArgs, which reads the common link fields
 * either from the element itself or from its named sub-object; the notification and menu parsers
 * pass "args" and then overwrite some fields with values from the outer element. When the type is
 * the style category module, a nested ItemCategory is also built.
 */
package com.drasavia.yunlehui.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.mall.entity.ItemCategory;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemServe
 * @Description: 首页服务列表
 */
public class ItemServe extends JsonParserBase {

    public int id;

    public int noticeId;

    /** eg:MerchantShopGoodsMODULE */
    public String type;

    public String name;

    /** 服务 icon */
    public String icon;

    public String link;

    public String logo;

    public int merchantId;

    public int merchantServiceId;

    public boolean isRead;

    public int activityId;

    public int circleId;

    public int formId;

    public int formRecordId;

    public int serveType;

    public int storeId;

    public String storeName;

    public int storeCategoryId;

    public int storeGoodsId;

    public int nearbyCategoryId;

    public String storePhone;

    public double amount;

    public String image;

    public String notifyTitle;

    public String notifyContent;

    /**
     * Set only for notification entries, as the outer insertTime multiplied by 1000.
     */
    public long insertTime;

    public String prompt;

    public ItemCategory itemCategory;

    /**
     * @Description 服务列表
     */
    public static List<ItemServe> parserServeList(JSONArray jsonArray) throws JSONException {
        List<ItemServe> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            ItemServe item = parserServeItem(object);
            items.add(item);
        }
        return items;
    }

    /**
     * @Description 服务列表
     */
    public static ItemServe parserServeItem(JSONObject object) throws JSONException {
        // Passing null reads every field from the element itself, with no sub-object.
        return parserGeneralServeArgs(object, null);
    }

    /**
     * @Description 全局推送列表
     */
    public static List<ItemServe> parserNotifyList(JSONObject object) throws JSONException {
        ArrayList<ItemServe> items = new ArrayList<>();
        JSONArray array = getJSONArray(object, "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ItemServe item = parserNotifyItem(obj);
            items.add(item);
        }
        return items;
    }

    /**
     * @Description 全局推送列表
     */
    public static ItemServe parserNotifyItem(JSONObject object) throws JSONException {
        // Common fields come from the "args" sub-object; the outer element then supplies noticeId
        // from its own id, plus type, icon, title, content, time and read flag, so the outer type
        // and icon replace those from args while id keeps the args value.
        ItemServe item = parserGeneralServeArgs(object, "args");
        item.noticeId = getInt(object, "id");
        item.type = getString(object, "type");
        item.notifyTitle = getString(object, "title");
        item.notifyContent = getString(object, "content");
        item.icon = getString(object, "icon");
        item.insertTime = getLong(object, "insertTime") * 1000;
        // isRead is true exactly when the value equals 1.
        item.isRead = getInt(object, "isRead") == 1;
        return item;
    }

    /**
     * @Description 个人中心整个列表
     */
    public static List<ItemServe> parserMineMenuList(JSONArray array) throws JSONException {
        ArrayList<ItemServe> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemServe item = parserMineMenuItem(object);
            items.add(item);
        }
        return items;
    }

    /**
     * @Description 个人中心列表
     */
    public static ItemServe parserMineMenuItem(JSONObject object) throws JSONException {
        // Here the outer id, type, name and the icon from the "img" key overwrite the values read
        // from "args".
        ItemServe item = parserGeneralServeArgs(object, "args");
        item.id = getInt(object, "id");
        item.type = getString(object, "type");
        item.icon = getString(object, "img");
        item.prompt = getString(object, "prompt");
        item.name = getString(object, "name");
        return item;
    }

    public static ItemServe parserGeneralServeArgs(JSONObject object, String subObjectName) throws JSONException {
        ItemServe item = new ItemServe();
        // A null or empty name keeps the original object; otherwise every later read, including
        // the category parse, uses the sub-object.
        if (!TextUtils.isEmpty(subObjectName)) {
            object = getJSONObject(object, subObjectName);
        }
        item.id = getInt(object, "id");
        item.name = getString(object, "name");
        item.logo = getString(object, "logo");
        item.type = getString(object, "type");
        item.link = getString(object, "link");
        item.merchantId = getInt(object, "merchantId");
        item.merchantServiceId = getInt(object, "merchantServiceId");
        item.icon = getString(object, "icon");
        item.activityId = getInt(object, "activityId");
        item.circleId = getInt(object, "circleId");
        item.formId = getInt(object, "formId");
        item.formRecordId = getInt(object, "formRecordId");
        item.serveType = getInt(object, "serviceType");
        item.storeId = getInt(object, "storeId");
        item.storeName = getString(object, "storeName");
        item.storePhone = getString(object, "storePhone");
        item.storeCategoryId = getInt(object, "merchantShopCategoryId");
        item.storeGoodsId = getInt(object, "merchantShopGoodsId");
        item.nearbyCategoryId = getInt(object, "nearbyCategoryId");
        item.amount = getDouble(object, "amount");
        item.image = getString(object, "image");

        // This check sees the type of the object being read, which for notification and menu
        // entries is the args type before the caller overwrites it; the category parser gets the
        // partly filled item and that same object.
        if (!TextUtils.isEmpty(item.type) && item.type.equals("MerchantShopStyleCategoryMODULE")) {
            item.itemCategory = ItemCategory.parserCategoryServe(item, object);
        }

        return item;
    }

}
