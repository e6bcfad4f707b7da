/*
 * Models one clickable entry inside a mall home section and sends a click on it to the matching
 * screen. parserList reads a section's "node" array, attaches the given store and has ItemCategory
 * build category data from the entry and its JSON. handleClickItem later reads type, goodsId,
 * store, itemCategory and url to choose the target activity.
 */
package com.drasavia.yunlehui.mall.entity;

import android.content.Context;

import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsList;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsListNew;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMallHomeSub extends JsonParserBase {

    public ItemStore store;

    public String name;

    public String image;

    public int type; //1.商品；2.分类；3.外链
    public int goodsId;

    public int categoryId;

    public String description;

    public String url;

    public double price;

    /**
     * 商品类型的分类信息
     */
    public ItemCategory itemCategory;

    /**
     * Creates one entry per "node" element in server order, so an empty array gives an empty list.
     */
    public static List<ItemMallHomeSub> parserList(JSONObject json, ItemStore store) throws JSONException {
        List<ItemMallHomeSub> items = new ArrayList<>();

        JSONArray array = getJSONArray(json, "node");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemMallHomeSub item = new ItemMallHomeSub();
            item.name = getString(object, "name");
            item.image = getString(object, "image");
            item.type = getInt(object, "type");
            item.goodsId = getInt(object, "goodsId");
            item.categoryId = getInt(object, "categoryId");
            item.price = getDouble(object, "price");
            item.description = getString(object, "adWord");
            item.url = getString(object, "url");

            // The store is set before the item is passed to
            // ItemCategory.parserCategoryMallHomeSub, so the item it receives already carries its
            // store.
            item.store = store;
            item.itemCategory = ItemCategory.parserCategoryMallHomeSub(item, object);
            items.add(item);
        }

        return items;
    }

    /**
     * Type 1 opens the goods detail using store.id and goodsId, so store must be non-null. Type 2
     * opens a goods list and needs a non-null itemCategory: showType 0 picks
     * ActivityMallGoodsList, and any other showType picks ActivityMallGoodsListNew. Type 3 opens
     * the browser at url. Any other type does nothing.
     */
    public static void handleClickItem(Context context, ItemMallHomeSub itemMallHomeSub) {
        if (itemMallHomeSub.type == 1) {
            ActivityMallGoodsDetail.redirectToActivity(context, itemMallHomeSub.store.id, itemMallHomeSub.goodsId);
        } else if (itemMallHomeSub.type == 2) {
            if (itemMallHomeSub.itemCategory.showType == 0) {
                ActivityMallGoodsList.redirectToActivity(context, itemMallHomeSub.itemCategory, 0);
            } else {
                ActivityMallGoodsListNew.redirectToActivity(context, itemMallHomeSub.itemCategory, 0);
            }
        } else if (itemMallHomeSub.type == 3) {
            ActivityBrowser.redirectToActivity(context, itemMallHomeSub.url, "");
        }
    }

}
