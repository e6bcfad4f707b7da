/*
 * Holds one entry of a goods listing and builds a list of them from a server response object. The
 * static parser reads the "list" array and copies each element's JSON keys onto the public fields,
 * keeping the array order.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoods extends JsonParserBase {

    /**
     * 该商品的唯一ID
     */
    public int goodsId;

    /**
     * 商品名称
     */
    public String goodsName;

    /**
     * 商品售价
     */
    public double goodsPrice;

    /**
     * 商品图片网络地址
     */
    public String goodsImgUrl;

    /**
     * 简单介绍
     */
    public String goodsIntroduce;

    /**
     * Creates one ItemGoods per element of the "list" array, so an empty array gives an empty
     * list. The JSON keys differ from the field names: "name", "price", "image" and "adWord" fill
     * goodsName, goodsPrice, goodsImgUrl and goodsIntroduce. An element that is not a JSON object
     * makes getJSONObject throw JSONException, and the whole list is lost.
     */
    public static List<ItemGoods> parserGoodsListData(JSONObject json) throws JSONException {
        List<ItemGoods> items = new ArrayList<>();

        JSONArray array = getJSONArray(json, "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemGoods item = new ItemGoods();
            item.goodsId = getInt(object, "goodsId");
            item.goodsName = getString(object, "name");
            item.goodsPrice = getDouble(object, "price");
            item.goodsImgUrl = getString(object, "image");
            item.goodsIntroduce = getString(object, "adWord");
            items.add(item);
        }
        return items;
    }
}
