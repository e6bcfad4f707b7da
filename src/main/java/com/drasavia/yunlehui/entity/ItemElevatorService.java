/*
 * Builds elevator service requests from JSON. Each request reads its own fields and hands its
 * "log" array to ItemElevatorServiceLog. parserList applies parserItem to every element of the
 * wrapper's "list" array.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemElevatorService extends JsonParserBase {
    public int id;
    public String name;
    public String gardenLogo;
    public String gardenName;
    public String remark;
    public int status; // 0 等待处理, 1 完成, 2 再次处理, 3 无法处理
    public int type;// 1电梯保养，2实时查询
    public long insertTime;
    /**
     * times holds the value of the "handNum" key.
     */
    public int times;
    public ArrayList<ItemElevatorServiceLog> logs;

    public static ItemElevatorService parserItem(JSONObject object) throws JSONException {
        ItemElevatorService item = new ItemElevatorService();
        item.id = getInt(object, "id");
        // The name comes from "elevatorName"; the garden name and logo come from "communityName"
        // and "communityLogo".
        item.name = getString(object, "elevatorName");
        item.gardenName = getString(object, "communityName");
        item.gardenLogo = getString(object, "communityLogo");
        item.remark = getString(object, "remark");
        // insertTime is scaled from seconds to milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        item.insertTime = getLong(object, "insertTime") * 1000;
        // status and type are stored as the raw codes listed in the comments above.
        item.status = getInt(object, "status");
        item.type = getInt(object, "type");
        item.times = getInt(object, "handNum");
        // The nested "log" array is parsed with this request, so logs is filled in the same pass.
        JSONArray logArray = getJSONArray(object, "log");
        item.logs = ItemElevatorServiceLog.parserList(logArray);
        return item;
    }

    public static List<ItemElevatorService> parserList(JSONObject data) throws JSONException {
        List<ItemElevatorService> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        for (int i = 0; i < array.length(); i++) {
            items.add(parserItem(array.getJSONObject(i)));
        }
        return items;
    }
}
