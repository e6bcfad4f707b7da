/*
 * Turns a received-likes JSON response into one ItemLikedTopic holding the total and, in data, one
 * ItemLikedTopic per list entry, built from that entry's insertTime, nested data object and nested
 * user object.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemLikedTopic extends JsonParserBase {

	public String head;
	public String name;
	public String text;
	public String image;
	public long time;
	public int gardenId;
	public int circleId;
	public int topicId;
	public int total;
	/**
	 * Only the wrapper returned by parserReceivedPraise sets this; its items leave it null.
	 */
	public List<ItemLikedTopic> data;

	public static ItemLikedTopic parserReceivedPraise(JSONObject object) throws JSONException {
		ItemLikedTopic result = new ItemLikedTopic();
		result.total = getInt(object, "total");
		// Without a "list" key, data stays null rather than empty.
		if (object.has("list")) {
			JSONArray allDataArray = object.getJSONArray("list");
			List<ItemLikedTopic> items = new ArrayList<>();
			for (int i = 0; i < allDataArray.length(); i++) {
				JSONObject dataObject = allDataArray.getJSONObject(i);
				ItemLikedTopic item = new ItemLikedTopic();
				item.time = getLong(dataObject, "insertTime");
				// getJSONObject and getJSONArray throw JSONException for a missing key, aborting
				// the whole parse.
				JSONObject topicObject = dataObject.getJSONObject("data");
				item.text = getString(topicObject, "content");
				JSONArray dataImageArray = topicObject.getJSONArray("images");
				// Only the first image is kept; an empty array leaves image null.
				if (dataImageArray.length() > 0) {
					item.image = dataImageArray.get(0).toString();
				}
				item.gardenId = getInt(topicObject, "communityId");
				item.circleId = getInt(topicObject, "circlesId");
				item.topicId = getInt(topicObject, "trendsId");
				JSONObject userObject = dataObject.getJSONObject("user");
				item.name = getString(userObject, "nickname");
				item.head = getString(userObject, "avatar");
				items.add(item);
			}
			result.data = items;
		}
		return result;
	}
}
