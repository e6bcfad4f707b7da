/*
 * Converts a JSON array of benefit entries into ItemVipRight objects, copying the name, icon and
 * url keys. ItemVipBuy calls it for each purchase option's benefit array.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemVipRight extends JsonParserBase {
	public String name;
	public String image;
	public String url;

	/**
	 * The result follows array index order, and an empty array yields an empty list; any entry
	 * that is not an object makes getJSONObject throw.
	 */
	public static List<ItemVipRight> parserList(JSONArray array) throws JSONException {
		List<ItemVipRight> list = new ArrayList<ItemVipRight>();
		for (int i = 0; i < array.length(); i++) {
			ItemVipRight item = new ItemVipRight();
			JSONObject object = array.getJSONObject(i);
			item.name = getString(object, "name");
			item.image = getString(object, "icon");
			item.url = getString(object, "url");
			list.add(item);
		}
		return list;
	}
}
