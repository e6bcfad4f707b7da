/*
 * A region entry with a numeric id and a name, parsed in bulk from the "list" array of a response.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAddressArea extends JsonParserBase {
    public int id;
    public String name;

    public static List<ItemAddressArea> parserList(JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        List<ItemAddressArea> items = new ArrayList<>();
        JSONObject object;
        ItemAddressArea item;
        for (int i = 0; i < array.length(); i++) {
            object = array.getJSONObject(i);
            item = new ItemAddressArea();
            item.id = getInt(object, "id");
            item.name = getString(object, "name");
            items.add(item);
        }
        return items;
    }

    /**
     * Returns only the name, so displaying or concatenating the object shows the region name;
     * ItemAddress.getFullAddress relies on this.
     */
    @Override
    public String toString() {
        return name;
    }
}
