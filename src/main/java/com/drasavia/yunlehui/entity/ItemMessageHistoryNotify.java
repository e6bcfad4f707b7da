/*
 * Reads the notice summary from the "notice" object: unread count from "total", latest title and a
 * latest time scaled by 1000.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemMessageHistoryNotify extends JsonParserBase {
	public int unreadCount;
	public String lastNotifyContent;
	public long lastNotifyTime;
	
	public static ItemMessageHistoryNotify parserItem(JSONObject jo) throws JSONException
	{
		JSONObject object = getJSONObject(jo, "notice");
		ItemMessageHistoryNotify item = new ItemMessageHistoryNotify();
		item.unreadCount = getInt(object, "total");
		item.lastNotifyContent = getString(object, "title");
		// Example: a "latestTime" of 2500 is stored as 2500000.
		item.lastNotifyTime = getLong(object, "latestTime")*1000;
		return item;
	}
}
