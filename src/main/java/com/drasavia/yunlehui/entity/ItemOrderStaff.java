/*
 * Holds the staff member assigned to an order; parserStaff copies the user and staff ids, name,
 * avatar and phone from one JSON object, reading the name from the lower-case key "realname".
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemOrderStaff
 */
public class ItemOrderStaff extends JsonParserBase implements Serializable {

    public int userId, staffId;

    public String realName;

    public String avatar;

    public String phone;

    public static ItemOrderStaff parserStaff(JSONObject object) throws JSONException {
        ItemOrderStaff item = new ItemOrderStaff();
        item.userId = getInt(object, "userId");
        item.staffId = getInt(object, "staffId");
        item.realName = getString(object, "realname");
        item.avatar = getString(object, "avatar");
        item.phone = getString(object, "phone");
        return item;
    }
}
