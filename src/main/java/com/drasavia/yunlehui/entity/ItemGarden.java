/*
 * Turns community ("garden") JSON into ItemGarden objects and, for the user's own community,
 * writes its home tab settings to shared preferences. parseSingle is the shared field mapping used
 * by both the list parser and parserMyGarden. parserJoinGarden saves the user from "data" first
 * and then runs parserMyGarden on "community".
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemGarden extends JsonParserBase {
	public int id;
	public String name;
	public String logo;
	public String address;
	public String distance;
	public boolean isJoined;//是否为当前圈子
	public int unReadCount;

	public static List<ItemGarden> parserGardenList(JSONObject object) throws JSONException {
		// Uses JSONObject's own getter, so a missing "list" throws JSONException.
		JSONArray gardenArray = object.getJSONArray("list");
		List<ItemGarden> gardens = new ArrayList<>();
		for (int i = 0; i < gardenArray.length(); i++) {
		object = gardenArray.getJSONObject(i);
			ItemGarden garden = parseSingle(object);
			gardens.add(garden);
		}
		return gardens;
	}

	public static ItemGarden parseSingle(JSONObject object) throws JSONException {
		ItemGarden garden = new ItemGarden();
		garden.id = getInt(object, "id");
		garden.name = getString(object, "name");
		garden.logo = getString(object, "logo");
		garden.address = getString(object, "desc");
		garden.distance = getString(object, "distance");
		// When no "garden_id" is stored the default 0 applies, so only an entry with id 0 is then
		// marked joined.
		garden.isJoined = garden.id == SPUtils.getInstance().getInt("garden_id", 0);
		garden.unReadCount = getInt(object, "nearbyUnReadCount");
		return garden;
	}
	
	/**
	 * isJoined here compares against the id stored before this call, because parseSingle runs
	 * before saveCurrentGarden. The tab flags are stored as raw JSON text, and the active window
	 * times are scaled by 1000, so 1700 is stored as 1700000.
	 */
	public static ItemGarden parserMyGarden(JSONObject object) throws JSONException {
		ItemGarden garden = parseSingle(object);
		JSONArray tabArray = getJSONArray(object, "flags");
		SPUtils.getInstance().putString("sp_home_tab_ui", tabArray.toString());
		SPUtils.getInstance().putString("sp_home_tab_bg_color", getString(object, "menuColor"));
		JSONObject timesObject = getJSONObject(object, "activeTime");
		SPUtils.getInstance().putLong("sp_home_tab_ui_start_time", getLong(timesObject, "startTime") * 1000);
		SPUtils.getInstance().putLong("sp_home_tab_ui_end_time", getLong(timesObject, "endTime") * 1000);
		SPUtils.getInstance().saveCurrentGarden(garden);
		return garden;
	}
	/**
	 * The user is saved before the community is parsed. If "community" is absent, the user is
	 * already stored when the exception is thrown.
	 */
	public static void parserJoinGarden(JSONObject object) throws JSONException {
		JSONObject userObject = object.getJSONObject("data");
		ItemUser user = ItemUser.parserUser(userObject);
		SPUtils.getInstance().saveCurrentUser(user);

		object = object.getJSONObject("community");
		parserMyGarden(object);
	}
}
