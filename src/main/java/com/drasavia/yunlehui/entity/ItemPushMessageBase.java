/*
 * Parses a push message payload string into its type, title, message and data object; malformed
 * text makes the JSONObject constructor throw JSONException, and data is kept as raw JSON without
 * reading its fields here.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPushMessageBase extends JsonParserBase implements Serializable {

    public String type;
    public String title;
    public String message;
    public JSONObject data;

    public static ItemPushMessageBase parse(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        ItemPushMessageBase item = new ItemPushMessageBase();
        item.type = getString(object, "type");
        item.title = getString(object, "title");
        item.message = getString(object, "message");
        item.data = getJSONObject(object, "data");

        return item;
    }

}
