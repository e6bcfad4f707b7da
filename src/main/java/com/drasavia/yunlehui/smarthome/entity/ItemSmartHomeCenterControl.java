/*
 * Describes a center control and parses it from JSON, both from server lists and from the copy of
 * the current control kept in SPUtils. saveCurrentCenterControlInfo writes the same keys that
 * parserSingle reads. A saved control therefore comes back through getCurrentCenterControlInfo
 * with its id, name, topics and password.
 */
package com.drasavia.yunlehui.smarthome.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中控：名称、MQTT 发布/订阅主题与连接密码
 */
public class ItemSmartHomeCenterControl extends JsonParserBase {
    /**
     * Key under which the current control is stored as a JSON string.
     */
    private static final String SP_KEY_CURRENT = "smart_home_center_control";

    public int id;
    public String name;
    public String topicPublish;     // APP 发布指令的主题
    /**
     * Filled from the JSON key topicSubscribe, both when parsing and when saving.
     */
    public String topicPubscribe;   // APP 订阅中控回复的主题
    public String mqqttPassword;    // MQTT 连接密码

    /**
     * 中控列表：data.list
     */
    public static List<ItemSmartHomeCenterControl> parserCenterControlData(JSONObject data) throws JSONException {
        List<ItemSmartHomeCenterControl> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        // A null list leaves the loop unrun and gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parserSingle(array.getJSONObject(i)));
        }
        return items;
    }

    private static ItemSmartHomeCenterControl parserSingle(JSONObject object) {
        ItemSmartHomeCenterControl item = new ItemSmartHomeCenterControl();
        item.id = getInt(object, "id");
        item.name = getString(object, "name");
        item.topicPublish = getString(object, "topicPublish");
        item.topicPubscribe = getString(object, "topicSubscribe");
        item.mqqttPassword = getString(object, "mqttPassword");
        return item;
    }

    /**
     * 当前访问的中控，没有时返回 null
     */
    public static ItemSmartHomeCenterControl getCurrentCenterControlInfo() {
        // The empty default turns a value that was never saved into null through the check below.
        String json = SPUtils.getInstance().getString(SP_KEY_CURRENT, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parserSingle(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveCurrentCenterControlInfo(ItemSmartHomeCenterControl item) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", item.id);
            object.put("name", item.name);
            object.put("topicPublish", item.topicPublish);
            object.put("topicSubscribe", item.topicPubscribe);
            object.put("mqttPassword", item.mqqttPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SPUtils.getInstance().putString(SP_KEY_CURRENT, object.toString());
    }
}
