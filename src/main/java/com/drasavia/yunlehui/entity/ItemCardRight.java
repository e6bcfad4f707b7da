/*
 * Converts the benefit array nested in a card into right objects, one per element. It records
 * usage and total counts and whether the benefit is count-based.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCardRight extends JsonParserBase {
    public String image;
    public String name;
    public int activeCount;
    public int totalCount;
    public String description;
    public boolean isCountType;

    /**
     * Takes the array directly; ItemCard passes it the "behalfData" array.
     */
    public static ArrayList<ItemCardRight> parserList(JSONArray array) throws JSONException {
        ArrayList<ItemCardRight> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemCardRight item = new ItemCardRight();
            JSONObject object = array.getJSONObject(i);
            item.image = getString(object, "icon");
            item.name = getString(object, "title");
            // activeCount comes from "useCount" and totalCount from "count", so a benefit with
            // useCount 2 and count 5 yields 2 and 5.
            item.activeCount = getInt(object, "useCount");
            item.totalCount = getInt(object, "count");
            // The description is read from the "textImg" key.
            item.description = getString(object, "textImg");
            // True only when type is exactly 1; any other value yields false.
            item.isCountType = getInt(object, "type") == 1;
            items.add(item);
        }
        return items;
    }
}
