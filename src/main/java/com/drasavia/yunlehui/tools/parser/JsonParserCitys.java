/*
 * Turns the array at data.list into ItemListCity items, copying name, id and level and setting
 * type to 1 on each.
 */
package com.drasavia.yunlehui.tools.parser;

import android.util.Log;

import com.drasavia.yunlehui.entity.ItemListCity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserCitys {
	public static List<ItemListCity> parser(JSONObject jsonObject) throws JSONException {

		JSONObject data = jsonObject.getJSONObject("data");
		if (data != null) {
			JSONArray arrays = data.getJSONArray("list");
			Log.e("JSONArray", "" + arrays.length());
			if (arrays != null) {
				List<ItemListCity> list = new ArrayList<ItemListCity>();
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject obj = arrays.getJSONObject(i);
					ItemListCity item = new ItemListCity();
					item.type = 1;
					// Any entry missing name, id or level throws JSONException, so the whole parse
					// fails rather than skipping that entry.
					item.content = obj.getString("name");
					item.id = obj.getInt("id");
					item.level = obj.getInt("level");
					list.add(item);
				}
				return list;
			}
		}
		return null;
	}
}
