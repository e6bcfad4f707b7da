/*
 * Parses child categories from a JSON array into objects holding their own id, their name and
 * their parent category id.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCategorySub extends JsonParserBase {
    public int categoryId;//父级分类id
    public int categorySubId;//子分类id
    public String categorySubName;//子分类名称

    /**
     * Takes the array itself, unlike the other parsers, which take a wrapping object; an empty
     * array yields an empty list.
     */
    public static List<ItemCategorySub> parserList(JSONArray array) throws JSONException {
        List<ItemCategorySub> items = new ArrayList<>();
        JSONObject categorySubObject;
        ItemCategorySub item;
        for (int j = 0; j < array.length(); j++) {
            categorySubObject = array.getJSONObject(j);
            item = new ItemCategorySub();
            item.categorySubId = getInt(categorySubObject, "id");
            item.categorySubName = getString(categorySubObject, "name");
            // The parent id comes from each element's "pid" rather than from the caller.
            item.categoryId = getInt(categorySubObject, "pid");
            items.add(item);
        }
        return items;
    }
}
