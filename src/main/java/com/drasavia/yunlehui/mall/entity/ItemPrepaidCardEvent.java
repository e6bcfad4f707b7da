/*
 * Models one prepaid-card promotion entry: a title, an image, an open type, a linked recharge ID
 * and a detail URL. Entries are parsed from the "rechargeAdInfo" array of a response.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPrepaidCardEvent extends JsonParserBase {

    public int id;

    public String title;

    public String image;

    public int openType;

    public int rechargeId;

    public String detailUrl;

    /**
     * Builds one instance per array element in server order, and an empty array yields an empty
     * list. openType is stored as the raw integer. An element that is not an object throws
     * JSONException and ends the whole parse.
     */
    public static List<ItemPrepaidCardEvent> parserList(JSONObject json) throws JSONException {
        List<ItemPrepaidCardEvent> items = new ArrayList<>();
        JSONArray array = getJSONArray(json, "rechargeAdInfo");
        for (int i = 0; i < array.length(); i++) {
            ItemPrepaidCardEvent item = new ItemPrepaidCardEvent();
            JSONObject object = array.getJSONObject(i);
            item.id = getInt(object, "id");
            item.title = getString(object, "title");
            item.image = getString(object, "image");
            item.openType = getInt(object, "openType");
            item.rechargeId = getInt(object, "rechargeId");
            item.detailUrl = getString(object, "detailUrl");
            items.add(item);
        }
        return items;
    }
}
