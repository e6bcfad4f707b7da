/*
 * Builds card objects from server JSON: scalar fields are read directly, timestamps are scaled
 * from seconds to milliseconds, and a display range is formatted from them. The nested family and
 * benefit arrays are handed to ItemCardRelative and ItemCardRight. parserList applies parserItem
 * to each element of the "list" array.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCard extends JsonParserBase {
    public int id;
    public String name;
    public int maxRelativesCount;
    public String number;
    public String time;
    public long startTime;
    public long endTime;
    public String image;
    public ArrayList<ItemCardRelative> relatives;
    public ArrayList<ItemCardRight> rights;

    public static ItemCard parserItem(JSONObject object) throws JSONException {
        ItemCard item = new ItemCard();
        item.id = getInt(object, "id");
        item.name = getStringNoneNull(object, "title");
        item.number = getStringNoneNull(object, "cardNumber");
        item.maxRelativesCount = getInt(object, "familyNumber");
        item.image = getString(object, "icon");
        // Server times are in seconds and are multiplied to milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        item.startTime = getLong(object, "startTime") * 1000;
        item.endTime = getLong(object, "endTime") * 1000;
        // Both dates are formatted in milliseconds, so this must run after the two scaling lines
        // above; the result is "start至end".
        item.time = TimeUtils.formatDate(item.startTime, "yyyy-MM-dd") + "至" + TimeUtils.formatDate(item.endTime, "yyyy-MM-dd");
        item.relatives = ItemCardRelative.parserList(getJSONArray(object, "familyData"));
        item.rights = ItemCardRight.parserList(getJSONArray(object, "behalfData"));
        return item;
    }

    /**
     * Expects the wrapper object that holds "list", not the array itself.
     */
    public static List<ItemCard> parserList(JSONObject data) throws JSONException {
        List<ItemCard> items = new ArrayList<>();
        JSONArray array = getJSONArray(data, "list");
        for (int i = 0; i < array.length(); i++) {
            items.add(ItemCard.parserItem(array.getJSONObject(i)));
        }
        return items;
    }
}
