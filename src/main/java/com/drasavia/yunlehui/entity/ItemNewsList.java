/*
 * Parses the "newsData" array into news entries, one per element in array order, copying each key
 * into the field of the same name.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemNewsList extends JsonParserBase {
	public String title;
	public String label;
	public String cover;
	public String image;
	/**
	 * Stored as read; unlike some other times in this package it is not multiplied by 1000.
	 */
	public int publishTime;
	public int viewCount;
	public int hidden;
	public int contentType;
	public String link;
	public String catgroup;
	public int catgroupId;
	public int type;
	/**
	 * Both prices are read with getDouble, so fractional amounts such as 9.9 are kept.
	 */
	public double price;
	public double originalPrice;
	public String videoUrl;
	public int id;
	public int special;
	public int recommend;
	public String content;
	public String hdCover,hdImage;
	
	public String url,nowBuyUrl;
	public int status;
	
	/**
	 * Each of the 24 fields is read from the key with its own name, so adding a field needs a
	 * matching line here. An empty "newsData" array gives an empty list.
	 */
	public static List<ItemNewsList> parserNewsList(JSONObject jo) throws JSONException
	{
		List<ItemNewsList> items = new ArrayList<>();
		JSONArray gridArrays = jo.getJSONArray("newsData");
		for(int i=0;i<gridArrays.length();i++)
		{
			JSONObject object = gridArrays.getJSONObject(i);
			ItemNewsList item = new ItemNewsList();
			item.title = getString(object, "title");
			item.label = getString(object, "label");
			item.cover = getString(object, "cover");
			item.image = getString(object, "image");
			item.publishTime = getInt(object, "publishTime");
			item.viewCount = getInt(object, "viewCount");
			item.hidden = getInt(object, "hidden");
			item.contentType = getInt(object, "contentType");
			item.link = getString(object, "link");
			item.catgroup = getString(object, "catgroup");
			item.catgroupId = getInt(object, "catgroupId");
			item.type = getInt(object, "type");
			item.price = getDouble(object, "price");
			item.originalPrice = getDouble(object, "originalPrice");
			item.videoUrl = getString(object, "videoUrl");
			item.id = getInt(object, "id");
			item.special = getInt(object, "special");
			item.recommend = getInt(object, "recommend");
			item.content = getString(object, "content");
			item.hdCover = getString(object, "hdCover");
			item.hdImage = getString(object, "hdImage");
			item.url = getString(object, "url");
			item.nowBuyUrl = getString(object, "nowBuyUrl");
			item.status = getInt(object, "status");
			
			items.add(item);
		}
		return items;
	}
}
