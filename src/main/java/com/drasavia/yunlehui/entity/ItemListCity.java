/*
 * Builds an alphabetical city list from a JSON object whose "list" maps each letter "a" to "z" to
 * an array of cities, tagging each city with its uppercase letter as sort key.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListCity extends JsonParserBase {
	public String name;
	/**
	 * Uppercase single letter such as "B", taken from the group the city was found in.
	 */
	public String sortKey;
	
	public static List<ItemListCity> parserData(JSONObject jo) throws JSONException
	{
		JSONObject arrays = jo.getJSONObject("list");
		List<ItemListCity> items = new ArrayList<>();
		// keys are the lowercase letters 'a' to 'z'
		for(int i=97;i<=122;i++)
		{
			JSONArray array = getJSONArray(arrays, "" + (char) i);
			for(int j=0;j<array.length();j++)
			{
				ItemListCity item = new ItemListCity();
				item.name = getString(array.getJSONObject(j), "name");
				// Subtracting 32 from a lowercase code gives the uppercase one: i=98 ('b') gives
				// 66 ('B'), so the sort key is "B".
				item.sortKey = (char)(i-32) + "";
				items.add(item);
			}
		}
		return items;
	}
}
