/*
 * Turns a reply holding a "forms" array into a list of ItemOrderForm, one per array element, each
 * with its icon, name, id and the field rows built by ItemOrderRow.parserOrderList from its
 * "fields" array. As a side effect it stores the reply's "explainUrl" in the static
 * ActivityOrderList.EXPLAIN_URL, which any reader of that field then sees.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.activity.ActivityOrderList;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemOrderForm
 */
public class ItemOrderForm extends JsonParserBase implements Serializable {

    private static final long serialVersionUID = 8591071088251188396L;

    public String name;

    /** 服务 icon */
    public String icon;

    public List<ItemOrderRow> rows;

    public int id;

    public static List<ItemOrderForm> parser(JSONObject object) throws JSONException {
        JSONArray formsData = object.getJSONArray("forms");
        // Overwritten on every call, so the value from the last parsed reply wins.
        ActivityOrderList.EXPLAIN_URL = getString(object, "explainUrl");
        List<ItemOrderForm> items = new ArrayList<>();
        for (int i = 0; i < formsData.length(); i++) {
            JSONObject obj = formsData.getJSONObject(i);
            ItemOrderForm item = new ItemOrderForm();
            item.icon = getString(obj, "icon");
            item.name = getString(obj, "name");
            item.id = getInt(obj, "id");
            JSONArray rowArray = getJSONArray(obj, "fields");
            item.rows = ItemOrderRow.parserOrderList(rowArray);
            items.add(item);
        }

        return items;
    }

}
