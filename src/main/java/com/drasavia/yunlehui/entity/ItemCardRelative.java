/*
 * Converts the family array nested in a card into relative objects, one per element, in array
 * order.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCardRelative extends JsonParserBase {
    public int id;
    public String name;
    public String avatar;
    public String relation;
    public String phone;

    /**
     * Takes the array directly; ItemCard passes it the "familyData" array.
     */
    public static ArrayList<ItemCardRelative> parserList(JSONArray array) throws JSONException {
        ArrayList<ItemCardRelative> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemCardRelative item = new ItemCardRelative();
            JSONObject object = array.getJSONObject(i);
            // The id is read from the "userId" key, not "id".
            item.id = getInt(object, "userId");
            item.name = getString(object, "");
            item.phone = getString(object, "");
            item.relation = getString(object, "relation");
            // The avatar comes from the "icon" key.
            item.avatar = getString(object, "icon");
            items.add(item);
        }
        return items;
    }
}
