/*
 * Models one section of the mall home page: a title, the numeric "homeType" and its child entries.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMallHome extends JsonParserBase {

    public String title;

    public int type;

    public List<ItemMallHomeSub> subItems;

    /**
     * Builds one section per element of the "list" array. The same store is passed to
     * ItemMallHomeSub.parserList, so every child entry of every section shares that one ItemStore
     * reference.
     */
    public static List<ItemMallHome> parserList(JSONObject json, ItemStore store) throws JSONException {
        List<ItemMallHome> items = new ArrayList<>();

        JSONArray array = getJSONArray(json, "list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemMallHome item = new ItemMallHome();
            item.title = getString(object, "title");
            item.type = getInt(object, "homeType");
            item.subItems = ItemMallHomeSub.parserList(object, store);
            items.add(item);
        }

        return items;
    }
}
