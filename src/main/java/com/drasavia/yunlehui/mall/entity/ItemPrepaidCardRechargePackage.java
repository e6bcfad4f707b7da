/*
 * Models one prepaid-card recharge package with an amount, a title, a description and a detail
 * URL, parsed from the "rechargePackageInfo" array of a response.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPrepaidCardRechargePackage extends JsonParserBase {

    public int id;

    public double amount;

    public String title;

    public String content;

    public String detailUrl;

    /**
     * Builds one instance per element in server order, and an empty array gives an empty list. An
     * element that is not an object makes getJSONObject throw JSONException, ending the parse.
     */
    public static List<ItemPrepaidCardRechargePackage> parserList(JSONObject json) throws JSONException {
        List<ItemPrepaidCardRechargePackage> items = new ArrayList<>();
        JSONArray array = getJSONArray(json, "rechargePackageInfo");
        for (int i = 0; i < array.length(); i++) {
            ItemPrepaidCardRechargePackage item = new ItemPrepaidCardRechargePackage();
            JSONObject object = array.getJSONObject(i);
            item.id = getInt(object, "id");
            item.title = getString(object, "title");
            item.amount = getDouble(object, "amount");
            // Unlike the other text fields, content is read through getStringNoneNull, from the
            // "descripte" key.
            item.content = getStringNoneNull(object, "descripte");
            item.detailUrl = getString(object, "detailUrl");
            items.add(item);
        }
        return items;
    }
}
