/*
 * Wraps the common reply envelope: the status code cn, a message, the payload and an optional
 * notify object.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemResponseBase
 */
public class ItemResponseBase extends JsonParserBase {

    public int cn;

    public String message;

    public JSONArray list;

    public JSONObject data;

    /** 推送 */
    public JSONObject notify;

    public static ItemResponseBase parserBaseResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        ItemResponseBase item = new ItemResponseBase();
        // Read with JSONObject.getInt, so a missing or non-numeric cn throws JSONException instead
        // of defaulting.
        item.cn = object.getInt("cn");
        item.message = getString(object, "message");
        item.data = getJSONObject(object, "data");
        // The same "data" key feeds both data and list; which of them gets filled depends on how
        // the base helpers treat a value of the other shape.
        item.list = getJSONArray(object, "data");
        item.notify = getJSONObject(object, "notify");
        return item;
    }

}
