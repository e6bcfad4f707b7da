/*
 * Parses topic comments from a "comments" array into ItemListTopicComment objects. Each may hold a
 * nested reply chain under "reComment", which is parsed by the same method recursively, one level
 * per nested object.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListTopicComment {
	
	public int id;
	public String content;
	public String type;
	/**
	 * Kept as the int the server sends, without scaling.
	 */
	public int publishTime;
	
	public ItemUser user;
	
	/**
	 * Parsed from "contentDesc"; stays 0 when that string is null or empty.
	 */
	public int voiceLength;
	
	public ItemListTopicComment reComment;
	
	/**
	 * Null results from parserComment are skipped, so the list only holds parsed comments, in
	 * array order.
	 */
	public static List<ItemListTopicComment> parserCommentsList(JSONObject jo) throws JSONException
	{
		JSONArray array = jo.getJSONArray("comments");
		List<ItemListTopicComment> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) 
		{
			JSONObject object = array.getJSONObject(i);
			ItemListTopicComment item = parserComment(object);
			if(item!=null)
				items.add(item);
		}
		return items;
	}
	
	/**
	 * Returns null only for a null object; otherwise it builds the comment, its user, and any
	 * nested reComment.
	 */
	private static ItemListTopicComment parserComment(JSONObject object) throws JSONException
	{
		if(object==null)
			return null;
		ItemListTopicComment item = new ItemListTopicComment();
		item.id = JsonParserBase.getInt(object, "id");
		item.content = JsonParserBase.getString(object, "content");
		item.publishTime = JsonParserBase.getInt(object, "publishTime");
		item.type = JsonParserBase.getString(object, "contentType");
		String voiceLengthString = JsonParserBase.getString(object, "contentDesc");
		if(voiceLengthString!=null&&!voiceLengthString.isEmpty())
			item.voiceLength = Integer.parseInt(voiceLengthString);
		
		// getJSONObject throws when "user" is missing, so every comment, nested ones included,
		// needs a user object.
		JSONObject userObject = object.getJSONObject("user");
		
		ItemUser user = new ItemUser();
		user.id = JsonParserBase.getInt(userObject, "id");
		user.name = JsonParserBase.getString(userObject, "nickname");
		user.avatar = JsonParserBase.getString(userObject, "avatar");
		user.phone = JsonParserBase.getString(userObject, "phone");
		item.user = user;
		
		// Each level that has the key adds one recursive call, so a chain of three replies nests
		// three objects deep.
		if(object.has("reComment"))
			item.reComment = parserComment(object.getJSONObject("reComment"));
		
		return item;
	}
	
	
}
