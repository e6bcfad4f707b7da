/*
 * Checks the response's "cn" code, throwing JSONException with the server message when it is
 * non-zero, then maps each entry of data.list to an ItemListNearby, keeping array order.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemListNearby;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserNearby extends JsonParserBase{
	public static List<ItemListNearby> parserListNearby(String jsonData) throws Exception{
		List<ItemListNearby> items = new ArrayList<ItemListNearby>();
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONArray arrayList = json.getJSONObject("data").getJSONArray("list");
		for(int i=0;i<arrayList.length();i++){
			JSONObject arrayObj = arrayList.getJSONObject(i);

			ItemListNearby item = new ItemListNearby();
			item.name = getString(arrayObj,"name");
			item.logo = getString(arrayObj,"logo");
			item.desc = getString(arrayObj,"desc");
			// The phone field is filled from the "contactWay" key.
			item.phone = getString(arrayObj,"contactWay");
			item.address = getString(arrayObj,"address");
			item.insertTime = getInt(arrayObj,"insertTime");
			item.id = getInt(arrayObj,"id");
			item.link = getString(arrayObj,"link");
			// labels is always a non-null list, left empty when "labelArray" is absent; otherwise
			// its strings are copied in array order.
			item.labels = new ArrayList<String>();

			if(arrayObj.has("labelArray")) {
				JSONArray array = arrayObj.getJSONArray("labelArray");
				for (int j = 0; j < array.length(); ++j) {
					item.labels.add(array.getString(j));
				}
			}

			items.add(item);
		}

		return items;
	}
}
