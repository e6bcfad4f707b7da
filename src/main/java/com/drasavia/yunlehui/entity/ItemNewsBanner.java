/*
 * Parses the "recommendList" array into banner entries, copying id, url, image, title, buy link
 * and collectsTime through the JsonParserBase getters in array order.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemNewsBanner extends JsonParserBase{
	public int id;
	public String url;
	public String image;
	public String title;
	public String nowBuyUrl;
	/**
	 * Copied as an int straight from "collectsTime", without the 1000 scaling used for times in
	 * other parsers here.
	 */
	public int collectsTime;
	
	public static List<ItemNewsBanner> parserBannerList(JSONObject object) throws JSONException
	{
		List<ItemNewsBanner> items = new ArrayList<>();
		JSONArray bannerArrays = object.getJSONArray("recommendList");
		for(int i=0;i<bannerArrays.length();i++)
		{
			JSONObject jo = bannerArrays.getJSONObject(i);
			ItemNewsBanner item = new ItemNewsBanner();
			item.id = getInt(jo, "id");
			item.url = getString(jo, "url");
			item.image = getString(jo, "image");
			item.title = getString(jo, "title");
			item.nowBuyUrl = getString(jo, "nowBuyUrl");
			item.collectsTime = getInt(jo, "collectsTime");
			items.add(item);
		}
		return items;
	}
}
