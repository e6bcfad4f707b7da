/*
 * Turns an already parsed response into form definitions: each ItemOrderList from data.formsData
 * carries its icon, name, id and a list of ItemOrderListFieled entries. No "cn" status check is
 * made here. As a side effect, the parser writes data.explain_url into Constants.EXPLAIN_URL.
 */
package com.drasavia.yunlehui.tools.parser;

import android.text.TextUtils;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.entity.ItemOrderList;
import com.drasavia.yunlehui.entity.ItemOrderListFieled;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserOrderList extends JsonParserBase{
    public static List<ItemOrderList> parser(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("data");

        List<ItemOrderList> items = null;

        if (null != data) {

            JSONArray arrayList = data.getJSONArray("formsData");

            // This runs before any form is read, so the global is updated even if a later field
            // fails to parse. A missing "explain_url" throws and aborts the whole parse.
            Constants.EXPLAIN_URL=data.getString("explain_url");

            if (null != arrayList) {
                items = new ArrayList<ItemOrderList>();
                for (int i = 0; i < arrayList.length(); i++) {
                    JSONObject obj = arrayList.getJSONObject(i);
                    ItemOrderList type = new ItemOrderList();
                    type.icon = obj.getString("icon");
                    type.name = obj.getString("name");
                    type.id = getInt(obj,"id");

                    JSONArray fields = obj.getJSONArray("fields");

                    if (null != fields) {
                        type.fields = new ArrayList<ItemOrderListFieled>();
                        for (int j = 0; j < fields.length(); j++) {
                            JSONObject subObj = fields.getJSONObject(j);
                            ItemOrderListFieled item = new ItemOrderListFieled();
                            // itemId is parsed only when the text is non-empty and not the literal
                            // "null"; otherwise it keeps its default. Example: "12" gives 12,
                            // while "null" leaves it untouched.
                            if (!TextUtils.isEmpty(getString(subObj,"itemId")) && !getString(subObj,"itemId").equals("null"))
                            item.itemId = Integer.parseInt(getString(subObj,"itemId"));
                            item.field=getString(subObj,"field");
                            // These numeric fields are parsed without that guard. Text that is not
                            // a decimal integer, including empty text, throws
                            // NumberFormatException, which is not a JSONException and propagates
                            // to the caller.
                            item.fieldType =Integer.parseInt( getString(subObj,"fieldType"));
                            item.inputType = Integer.parseInt(getString(subObj,"inputType"));
                            item.optionValue = getString(subObj,"optionValue");
                            item.required = Integer.parseInt(getString(subObj,"required"));
                            item.validation = Integer.parseInt(getString(subObj,"validation"));
                            item.validationType = Integer.parseInt(getString(subObj,"validationType"));
                            item.defaultValue = getString(subObj,"defaultValue");
                            item.promptText = getString(subObj,"promptText");
                            item.validationRegAndroid = getString(subObj,"validationRegAndroid");
                            // Same parseInt rule as the fields above. Each field is appended in
                            // array order to its form's list.
                            item.uploadMore = Integer.parseInt(getString(subObj,"uploadMore"));
                            type.fields.add(item);
                        }
                    }
                    items.add(type);
                }
            }
        }
        return items;
    }
}
