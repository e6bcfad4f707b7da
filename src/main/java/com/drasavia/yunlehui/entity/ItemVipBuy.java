/*
 * Turns membership purchase JSON into ItemVipBuy objects, handing each benefit array to
 * ItemVipRight.parserList. There are two entry points, and they read different keys. parserItem
 * reads one object using userAgreement, payAmount, memberBenefits and rankId. parserList walks the
 * rankList array using id, name, amount and interest.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemVipBuy extends JsonParserBase {
	public int vipId;
	public String name;
	public double price;
	public String agreementUrl;
	public List<ItemVipRight> rights;

	/**
	 * Only this path fills agreementUrl; name is never assigned here and keeps its default null.
	 */
	public static ItemVipBuy parserItem(JSONObject object) throws JSONException {
		ItemVipBuy item = new ItemVipBuy();
		item.agreementUrl = getString(object, "userAgreement");
		item.price = getDouble(object, "payAmount");
		item.rights = ItemVipRight.parserList(getJSONArray(object, "memberBenefits"));
		item.vipId = getInt(object, "rankId");
		return item;
	}

	/**
	 * Entries keep the order of rankList, and agreementUrl is left null on every entry.
	 */
	public static List<ItemVipBuy> parserList(JSONObject object) throws JSONException {
		List<ItemVipBuy> list = new ArrayList<ItemVipBuy>();
		JSONArray array = getJSONArray(object, "rankList");
		for (int i = 0; i < array.length(); i++) {
			ItemVipBuy item = new ItemVipBuy();
			JSONObject o = array.getJSONObject(i);
			item.vipId = getInt(o, "id");
			item.name = getString(o, "name");
			item.price = getDouble(o, "amount");
			item.rights = ItemVipRight.parserList(getJSONArray(o, "interest"));
			list.add(item);
		}
		return list;
	}
}
