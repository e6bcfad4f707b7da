/*
 * Reads the liked-messages summary from the "up" object: unread and total counts, the name of the
 * latest liker and the time of the latest like.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemMessageHistoryLiked extends JsonParserBase{
	public int unreadCount;
	public int totalCount;
	public long lastLikedTime;
	public String lastLikedUserName;
	
	public static ItemMessageHistoryLiked parserItem(JSONObject jo) throws JSONException
	{
		JSONObject object = getJSONObject(jo, "up");
		ItemMessageHistoryLiked item = new ItemMessageHistoryLiked();
		item.unreadCount = getInt(object, "upCount");
		item.lastLikedUserName = getString(getJSONObject(object, "user"), "nickname");
		// The raw "insertTime" is multiplied by 1000, so 1700 becomes 1700000; the same scaling is
		// used for the notice and coupon times.
		item.lastLikedTime = getLong(object, "insertTime")*1000;
		
		item.totalCount = getInt(object, "upTotalCount");
		
		return item;
	}
}
