/*
 * Parses home-screen responses: grouped services, circle-page banners and grid entries, event
 * lists and a single event. Every method first reads "cn" and throws a JSONException carrying the
 * server's "message" when it is non-zero, before touching "data". parserHomeServe also saves a
 * header visibility string to SPUtils as a side effect. parserHomeCircle returns nothing and
 * instead refills two lists the caller owns, only after both arrays have parsed.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemHomeCircleGrid;
import com.drasavia.yunlehui.entity.ItemHomeEvent;
import com.drasavia.yunlehui.entity.ItemHomeServeGroup;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserHome extends JsonParserBase{
	/**
	 * Convenience overload that reads the groups from data.list.
	 */
	public static List<ItemHomeServeGroup> parserHomeServe(String jsonData) throws Exception{
		return parserHomeServe(jsonData,"list");
	}
	/**
	 * key picks which array under "data" holds the groups. Group order and the order of each
	 * group's services follow the JSON arrays, and an empty array yields an empty list, not null.
	 */
	public static List<ItemHomeServeGroup> parserHomeServe(String jsonData,String key) throws Exception{
		List<ItemHomeServeGroup> items = new ArrayList<ItemHomeServeGroup>();
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");
		JSONArray arrayList = data.getJSONArray(key);
		for(int i=0;i<arrayList.length();i++){
			JSONObject arrayObj = arrayList.getJSONObject(i);
			ItemHomeServeGroup item = new ItemHomeServeGroup();
			item.name = getString(arrayObj,"name");
			item.icon = getString(arrayObj,"icon");
			item.type = getString(arrayObj,"type");
			item.id = getInt(arrayObj,"id");
			item.insertTime = getInt(arrayObj,"insertTime");
			item.hidden = getInt(arrayObj,"hidden");

			// The nested services array is always read from "list", whatever key was passed for
			// the outer array.
			JSONArray subArray = arrayObj.getJSONArray("list");

			List<ItemServe> subItems = new ArrayList<ItemServe>();
			for(int j=0;j<subArray.length();j++){
				JSONObject subObj = subArray.getJSONObject(j);
				ItemServe subItem = new ItemServe();
				subItem.id = getInt(subObj,"id");
				subItem.name = getString(subObj,"name");
				subItem.logo = getString(subObj,"logo");
				subItem.type = getString(subObj,"type");
				subItem.link = getString(subObj,"link");
				subItem.insertTime = getInt(subObj,"insertTime");
				subItem.hidden = getInt(subObj,"hidden");
				subItem.categroyId = getInt(subObj,"categroyId");
				subItem.serviceType = getInt(subObj,"serviceType");
				subItem.systemServiceId = getInt(subObj,"systemServiceId");
				subItem.merchantId = getInt(subObj,"merchantId");
				subItem.merchantServiceId = getInt(subObj,"merchantServiceId");
				subItem.systemCategroy = getInt(subObj,"systemCategroy");
				subItem.communityServiceType = getInt(subObj,"communityServiceType");
				subItem.communityServiceId = getInt(subObj,"communityServiceId");
				subItem.activityId = getInt(subObj,"activityId");
				subItem.basicServiceType = getInt(subObj,"basicServiceType");
				subItem.circleId = getInt(subObj,"circleId");
				subItem.icon = getString(subObj,"icon");

				subItems.add(subItem);
			}

			item.list = subItems;

			items.add(item);
		}

		// Written only when "head" is present; otherwise the previously stored value stays.
		if(data.has("head")) {
			JSONObject head = data.getJSONObject("head");
			// Concatenates the three ints as decimal text in the order sweep, key, nearby.
			// Example: sweep=1, key=0, nearby=1 stores "101".
			SPUtils.getInstance().putString("sp_home_top_hide",""+getInt(head,"sweep")+getInt(head,"key")+getInt(head,"nearby"));
		}


		return items;
	}

	/**
	 * Results go into the caller's lists rather than a return value.
	 */
	public static void parserHomeCircle(String jsonData,List<ItemServe> banners,List<ItemHomeCircleGrid> items) throws Exception{
		// Parsing into fresh lists means an exception partway through leaves the caller's banners
		// and items unchanged.
		List<ItemServe> newBanners = new ArrayList<ItemServe>();
		List<ItemHomeCircleGrid> newItems = new ArrayList<ItemHomeCircleGrid>();
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");
		// Here "head" is an array of banner entries, read with the same field set used for
		// ItemServe in parserHomeServe.
		JSONArray arrayBanner = data.getJSONArray("head");
		for(int i=0;i<arrayBanner.length();i++){
			JSONObject arrayObj = arrayBanner.getJSONObject(i);
			ItemServe ret = new ItemServe();
			ret.id = getInt(arrayObj,"id");
			ret.name = getString(arrayObj,"name");
			ret.logo = getString(arrayObj,"logo");
			ret.type = getString(arrayObj,"type");
			ret.link = getString(arrayObj,"link");
			ret.insertTime = getInt(arrayObj,"insertTime");
			ret.hidden = getInt(arrayObj,"hidden");
			ret.categroyId = getInt(arrayObj,"categroyId");
			ret.serviceType = getInt(arrayObj,"serviceType");
			ret.systemServiceId = getInt(arrayObj,"systemServiceId");
			ret.merchantId = getInt(arrayObj,"merchantId");
			ret.merchantServiceId = getInt(arrayObj,"merchantServiceId");
			ret.systemCategroy = getInt(arrayObj,"systemCategroy");
			ret.communityServiceType = getInt(arrayObj,"communityServiceType");
			ret.communityServiceId = getInt(arrayObj,"communityServiceId");
			ret.activityId = getInt(arrayObj,"activityId");
			ret.basicServiceType = getInt(arrayObj,"basicServiceType");
			ret.circleId = getInt(arrayObj,"circleId");
			ret.icon = getString(arrayObj,"icon");

			newBanners.add(ret);
		}

		JSONArray arrayList = data.getJSONArray("list");
		for(int i=0;i<arrayList.length();i++){
			JSONObject arrayGridObj = arrayList.getJSONObject(i);

			ItemHomeCircleGrid item = new ItemHomeCircleGrid();
			item.name = getString(arrayGridObj, "name");
			item.logo = getString(arrayGridObj, "logo");
			item.slogan = getString(arrayGridObj, "slogan");
			item.desc = getString(arrayGridObj, "desc");
			item.id = getInt(arrayGridObj, "id");
			item.hasIn = getInt(arrayGridObj, "hasIn");
			item.userCount = getInt(arrayGridObj, "userCount");
			item.defaultCircle = getInt(arrayGridObj, "defaultCircle");
			item.hidden = getInt(arrayGridObj, "hidden");
			item.insertTime = getInt(arrayGridObj, "insertTime");
			newItems.add(item);
		}

		// Replaces the contents in place, so anyone holding these same list references sees the
		// new data.
		banners.clear();
		banners.addAll(newBanners);
		items.clear();
		items.addAll(newItems);

	}

	public static List<ItemHomeEvent> parserHomeEvent(String jsonData) throws Exception{
		List<ItemHomeEvent> items = new ArrayList<ItemHomeEvent>();
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		// Unlike parserHomeServe, the array key is fixed to "list" and no header flags are read.
		JSONArray arrayList = json.getJSONObject("data").getJSONArray("list");
		for(int i=0;i<arrayList.length();i++){
			JSONObject arrayObj = arrayList.getJSONObject(i);

			ItemHomeEvent item = new ItemHomeEvent();
			item.title = getString(arrayObj,"title");
			item.cover = getString(arrayObj,"cover");
			item.desc = getString(arrayObj,"desc");
			item.type = getString(arrayObj,"type");
			item.url = getString(arrayObj,"url");
			item.contentType = getInt(arrayObj,"contentType");
			item.content = getString(arrayObj,"content");
			item.endTime = getInt(arrayObj,"endTime");
			item.insertTime = getInt(arrayObj,"insertTime");
			item.address = getString(arrayObj,"address");
			item.hasIn = getInt(arrayObj,"hasIn");
			item.id = getInt(arrayObj,"id");
			item.userCount = getInt(arrayObj,"userCount");
			item.hidden = getInt(arrayObj,"hidden");

			items.add(item);
		}

		return items;
	}

	/**
	 * Reads the same fields as parserHomeEvent, but directly from the "data" object, for a single
	 * event.
	 */
	public static ItemHomeEvent parserEvent(String jsonData) throws Exception{
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");

		ItemHomeEvent item = new ItemHomeEvent();
		item.title = getString(data, "title");
		item.cover = getString(data, "cover");
		item.desc = getString(data, "desc");
		item.type = getString(data,"type");
		item.url = getString(data,"url");
		item.contentType = getInt(data,"contentType");
		item.content = getString(data,"content");
		item.endTime = getInt(data,"endTime");
		item.insertTime = getInt(data,"insertTime");
		item.address = getString(data,"address");
		item.hasIn = getInt(data,"hasIn");
		item.id = getInt(data,"id");
		item.userCount = getInt(data,"userCount");
		item.hidden = getInt(data,"hidden");

		return item;
	}
}
