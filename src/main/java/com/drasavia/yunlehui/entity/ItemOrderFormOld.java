/*
 * Parses the older form reply: the "formsData" array becomes ItemOrderFormOld entries whose rows
 * come from ItemOrderRowOld.parser, and "explain_url" is written into the static
 * ActivityOrderListOld.EXPLAIN_URL, which any reader of that field then sees.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.activity.ActivityOrderListOld;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemOrderFormOld
 */
public class ItemOrderFormOld extends JsonParserBase implements Serializable {

    private static final long serialVersionUID = 8591071088251188396L;

    public String name;

    /** 服务 icon */
    public String icon;

    public List<ItemOrderRowOld> rows;

    public int id;

    public static List<ItemOrderFormOld> parser(JSONObject object) throws JSONException {
        JSONArray formsData = object.getJSONArray("formsData");
        // Read with the plain JSONObject.getString rather than the base helper, so a missing
        // "explain_url" throws JSONException and stops the parse before any form is read.
        ActivityOrderListOld.EXPLAIN_URL = object.getString("explain_url");
        List<ItemOrderFormOld> items = new ArrayList<>();
        for (int i = 0; i < formsData.length(); i++) {
            JSONObject obj = formsData.getJSONObject(i);
            ItemOrderFormOld item = new ItemOrderFormOld();
            item.icon = getString(obj, "icon");
            item.name = getString(obj, "name");
            item.id = getInt(obj, "id");
            JSONArray rowArray = getJSONArray(obj, "fields");
            item.rows = ItemOrderRowOld.parser(rowArray);
            items.add(item);
        }

        return items;
    }

}
