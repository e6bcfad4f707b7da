/*
 * Parses the circle list from "list" into ItemListCircle objects. It uses JSONObject's own getters
 * rather than the shared helpers, so any absent key throws JSONException and aborts the whole
 * list.
 */
package com.drasavia.yunlehui.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListCircle {
	public int id;
	public String slogan;// (数据)- slogan , 指口号
	public String name;
	public String logo;
	public String desc;
	public int userCount;  //hasIn :1 , 取值 userCount+1 . hasIn : 0 取值 userCount.
	public int hasIn;
	public boolean isLoading;

	/**
	 * Only id, slogan, name, logo, userCount and hasIn are filled. desc and isLoading keep their
	 * defaults.
	 */
	public static List<ItemListCircle> parserCircleList(JSONObject jsobject) throws JSONException {
		JSONArray jsar = jsobject.getJSONArray("list");
		List<ItemListCircle> items = new ArrayList<>();
		for (int i = 0; i < jsar.length(); i++) {
			JSONObject itemObj = jsar.getJSONObject(i);
			ItemListCircle itemCir = new ItemListCircle();
			itemCir.id = itemObj.getInt("id");
			itemCir.slogan = itemObj.getString("slogan");
			itemCir.name = itemObj.getString("name");
			itemCir.logo = itemObj.getString("logo");
			itemCir.userCount = itemObj.getInt("userCount");
			itemCir.hasIn = itemObj.getInt("hasIn");
			items.add(itemCir);
		}
		return items;
	}


}
