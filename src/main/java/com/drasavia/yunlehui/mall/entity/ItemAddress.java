/*
 * Holds a user's delivery address parsed from JSON, with province, city and county each kept as an
 * id-and-name area object. parserList walks the "list" array and hands each element to
 * parserSingle, which also keeps the server's ready-made address string.
 */
package com.drasavia.yunlehui.mall.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAddress extends JsonParserBase {
    public int id;
    public String name;
    public String phone;
    public String fullAddress;
    public String detail;
    public ItemAddressArea province;
    public ItemAddressArea city;
    public ItemAddressArea area;
    public boolean isDefault;

    /**
     * Prefers the server-supplied string; when it is empty, builds one by concatenation, where
     * city and area contribute their names through ItemAddressArea.toString. Province "A", city
     * "B", county "C" and detail "D" give "ABCD". province must be set, as parserSingle does.
     */
    public String getFullAddress() {
        if (!TextUtils.isEmpty(fullAddress)) {
            return fullAddress;
        }
        return province.name + city + area + detail;
    }

    public static List<ItemAddress> parserList(JSONObject data) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        List<ItemAddress> items = new ArrayList<>();
        JSONObject object;
        for (int i = 0; i < array.length(); i++) {
            object = array.getJSONObject(i);
            items.add(parserSingle(object));
        }
        return items;
    }

    public static ItemAddress parserSingle(JSONObject object) throws JSONException {
        ItemAddress item = new ItemAddress();

        item.id = getInt(object, "addressId");
        item.name = getStringNoneNull(object, "userName");
        item.phone = getStringNoneNull(object, "phone");
        item.detail = getStringNoneNull(object, "detail");
        item.fullAddress = getStringNoneNull(object, "addressString");
        // Only the value 1 counts as default; any other number gives false.
        item.isDefault = getInt(object, "isDefault") == 1;

        // The three area objects are created even when the JSON lacks those keys.
        item.province = new ItemAddressArea();
        item.province.id = getInt(object, "proviceId");
        item.province.name = getStringNoneNull(object, "proviceName");

        item.city = new ItemAddressArea();
        item.city.id = getInt(object, "cityId");
        item.city.name = getStringNoneNull(object, "cityName");

        item.area = new ItemAddressArea();
        item.area.id = getInt(object, "countyId");
        item.area.name = getStringNoneNull(object, "countyName");
        return item;
    }
}
