/*
 * Builds one entry advertisement from a response whose fields sit inside a nested "list" object.
 * Its start and end times are read from a further "activeTime" object and scaled by 1000.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemEntryAd extends JsonParserBase {
	public static final String DB_CACHE_KEY = "entry_ad_db_cache_key";
	public int id;
	public String img;
	public String url;
	public long startTime;
	public long endTime;

	public static ItemEntryAd parserItem(JSONObject object) throws JSONException {
		ItemEntryAd item = new ItemEntryAd();
		object = getJSONObject(object, "list");
		item.id = getInt(object, "id");
		item.img = getString(object, "imgUrl");
		item.url = getString(object, "address");
		JSONObject timesObject = getJSONObject(object, "activeTime");
		// Both times are multiplied as longs, so 1700 becomes 1700000 with no int overflow;
		// endTime is scaled the same way.
		item.startTime = getLong(timesObject, "startTime") * 1000;
		item.endTime = getLong(timesObject, "endTime") * 1000;
		return item;
	}
}
