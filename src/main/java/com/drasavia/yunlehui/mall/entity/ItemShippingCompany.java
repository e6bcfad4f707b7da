/*
 * Builds a list of ItemShippingCompany objects from the "list" array of a JSON response, copying
 * each element's id and name in array order.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemShippingCompany extends JsonParserBase {

    /**
     *      {
     "list": [
     {
     "id": 1,
     "name": "申通"
     },
     {
     "id": 2,
     "name": "圆通"
     },
     {
     "id": 3,
     "name": "中通"
     },
     {
     "id": 4,
     "name": "汇通"
     }
     ]
     }
     */
    public String id;
    public String name;

    public static List<ItemShippingCompany> parserList(JSONObject responseObject) throws JSONException {
        List<ItemShippingCompany> items = new ArrayList<>();
        JSONArray array = getJSONArray(responseObject, "list");
        for (int i = 0; i < array.length(); i++) {
            ItemShippingCompany item = new ItemShippingCompany();
            JSONObject object = array.getJSONObject(i);
            // id is kept as a String read through getString, although the sample response sends
            // numbers such as 1, so any numeric use needs a conversion.
            item.id = getString(object, "id");
            item.name = getString(object, "name");
            items.add(item);
        }
        return items;
    }

}
