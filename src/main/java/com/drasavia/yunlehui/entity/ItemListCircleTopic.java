/*
 * Turns server JSON about circle topics into ItemListCircleTopic objects, in three shapes: a
 * "list" array, a single "trends" object and a "diarys" array. Each parser builds a fresh object
 * per JSON entry and copies the scalar fields. It then fills the image URL list and, for
 * single-image posts, the image size. It also adds a small user record and an optional link card.
 * The two list parsers also append recent comments. The three paths differ in the JSON keys they
 * read, which fields they fill and which lookups throw on a missing key.
 */
package com.drasavia.yunlehui.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the public fields below are the serialized state; comments and urlData are only
 * serializable if ItemTopicComment and ItemCircleTopicUrl are.
 */
public class ItemListCircleTopic implements Serializable{
	
	private static final long serialVersionUID = -1331030148609494469L;
	public int id;
	/**
	 * circleId comes from key "circlesId" in the two list parsers but from "circleId" in
	 * parserCircleTopic; gardenId is filled only by parserCircleTopic, from "communityId".
	 */
	public int circleId,gardenId;
	public String circleName;
	/**
	 * Declared long, but parserCircleTopicList and parserCircleTopic fill both times through
	 * JsonParserBase.getInt, so only int-range values arrive that way; parserDiaryList reads
	 * publishTime with getLong and never sets insertTime.
	 */
	public long insertTime;
	public long publishTime;
	
	/**
	 * Set only by parserCircleTopicList.
	 */
	public int pin;
	public String content;
	public List<String> images;
	/**
	 * Filled only when the post has exactly one image; with zero or several images both stay 0.
	 */
	public int imageWidth,imageHeight;
	/**
	 * Stays null when there is no "text" object or its url is empty, so callers can test this
	 * field for null to decide whether a link card exists.
	 */
	public ItemCircleTopicUrl urlData;
	
	public ItemUser user;
	/**
	 * Only parserCircleTopicList sets this; the other parsers leave it 0 and keep the author only
	 * in user.
	 */
	public int userId;
	
	//点赞数量
	public int upCount;
	//评论数量
	public int commentCount;
	//是否已点赞
	public int hasUp;
	//被举报数量
	public int reportCount;
	
	public String chatRoomId;
	
	/**
	 * No parser here assigns role or isExpanded, so role stays 0 and isExpanded stays false unless
	 * other code sets them.
	 */
	public int role;
	/**
	 * Created empty with the object, so the parsers can append comments without a null check;
	 * parserCircleTopic adds none.
	 */
	public List<ItemTopicComment> comments = new ArrayList<>();
	
	public boolean isExpanded;
	
	/**
	 * Reads the "list" array and maps each entry to a topic, keeping the server's order; an empty
	 * array gives an empty list.
	 */
	public static List<ItemListCircleTopic> parserCircleTopicList(JSONObject jo) throws JSONException
	{
		JSONArray arrays = jo.getJSONArray("list");
		List<ItemListCircleTopic> items = new ArrayList<>();
		for(int i=0;i<arrays.length();i++)
		{
			JSONObject object = arrays.getJSONObject(i);
			ItemListCircleTopic item = new ItemListCircleTopic();
			item.id = JsonParserBase.getInt(object, "id");
			item.circleId = JsonParserBase.getInt(object, "circlesId");
			item.circleName = JsonParserBase.getString(object, "circleName");
			item.content = JsonParserBase.getString(object, "content");
			item.insertTime = JsonParserBase.getInt(object, "insertTime");
			item.publishTime = JsonParserBase.getInt(object, "publishTime");
			item.chatRoomId = JsonParserBase.getString(object, "chatRoomId");
			item.userId = JsonParserBase.getInt(object, "userId");
			item.pin = JsonParserBase.getInt(object, "pin");
			
			// org.json's getJSONArray throws JSONException when "images" is absent, so each entry
			// must carry an images array, even an empty one.
			JSONArray images = object.getJSONArray("images");
			if(images!=null)
			{
				item.images = new ArrayList<>();
				for(int j=0;j<images.length();j++)
				{
					item.images.add(images.getString(j));
				}
			}
			// Example: ["a.jpg"] has size 1, so width and height are read; ["a.jpg","b.jpg"] skips
			// them.
			if(item.images.size()==1)
			{
				item.imageWidth = JsonParserBase.getInt(object, "width");
				item.imageHeight = JsonParserBase.getInt(object, "height");
			}
			
			item.hasUp = JsonParserBase.getInt(object, "hasUp");
			item.upCount = JsonParserBase.getInt(object, "upCount");
			item.commentCount = JsonParserBase.getInt(object, "commentCount");
			item.reportCount = JsonParserBase.getInt(object, "reportCount");
			
			// getJSONObject throws when "user" is missing, so every list entry needs a user
			// object; only avatar, nickname and phone are copied.
			JSONObject userObj = object.getJSONObject("user");
			if(userObj!=null)
			{
				ItemUser user = new ItemUser();
				user.avatar = JsonParserBase.getString(userObj, "avatar");
				user.name = JsonParserBase.getString(userObj, "nickname");
				user.phone = JsonParserBase.getString(userObj, "phone");
				item.user = user;
			}
			
			// The "text" object describes a shared link; the card is built first and then dropped
			// if its url is empty.
			if(object.has("text"))
			{
				item.urlData = new ItemCircleTopicUrl();
				JSONObject textObject = object.getJSONObject("text");
				item.urlData.cover = JsonParserBase.getString(textObject, "cover");
				item.urlData.title = JsonParserBase.getString(textObject, "title");
				item.urlData.url = JsonParserBase.getString(textObject, "url");
				// TextUtils.isEmpty is true for null or "", so a card with a cover and title but
				// no url is discarded.
				if(TextUtils.isEmpty(item.urlData.url))
					item.urlData = null;
			}
			
			// Comments are optional; a missing "recentComments" key leaves the comments list
			// empty.
			if(object.has("recentComments"))
			{
				JSONArray commentArray = object.getJSONArray("recentComments");
				for(int comIndex=0;comIndex<commentArray.length();comIndex++)
				{
					JSONObject comObj = commentArray.getJSONObject(comIndex);
					ItemTopicComment comItem = new ItemTopicComment();
					comItem.id = JsonParserBase.getInt(comObj, "id");
					// Each comment must contain a "user" object, or getJSONObject throws and the
					// whole parse fails.
					comItem.userId = JsonParserBase.getInt(comObj.getJSONObject("user"), "id");
					comItem.userName =  JsonParserBase.getString(comObj.getJSONObject("user"), "nickname");
					comItem.content = JsonParserBase.getString(comObj, "content");
					comItem.publishTime = JsonParserBase.getInt(comObj, "publishTime");
					
					item.comments.add(comItem);
				}
			}
			
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Parses one topic under "trends". It reads the community id and a fuller user record (gender,
	 * community), but no comments, pin or userId.
	 */
	public static ItemListCircleTopic parserCircleTopic(JSONObject jo) throws JSONException
	{
		JSONObject object = jo.getJSONObject("trends");
		ItemListCircleTopic item = new ItemListCircleTopic();
		item.id = JsonParserBase.getInt(object, "id");
		item.circleId = JsonParserBase.getInt(object, "circleId");
		item.circleName = JsonParserBase.getString(object, "circleName");
		item.gardenId = JsonParserBase.getInt(object, "communityId");
		item.content = JsonParserBase.getString(object, "content");
		item.insertTime = JsonParserBase.getInt(object, "insertTime");
		item.publishTime = JsonParserBase.getInt(object, "publishTime");
		item.chatRoomId = JsonParserBase.getString(object, "chatRoomId");
		
		JSONArray images = object.getJSONArray("images");
		if(images!=null)
		{
			item.images = new ArrayList<>();
			for(int j=0;j<images.length();j++)
			{
				item.images.add(images.getString(j));
			}
		}
		if(item.images.size()==1)
		{
			item.imageWidth = JsonParserBase.getInt(object, "width");
			item.imageHeight = JsonParserBase.getInt(object, "height");
		}
		
		item.hasUp = JsonParserBase.getInt(object, "hasUp");
		item.upCount = JsonParserBase.getInt(object, "upCount");
		item.commentCount = JsonParserBase.getInt(object, "commentCount");
		item.reportCount = JsonParserBase.getInt(object, "reportCount");
		
		// Unlike the list parsers, a missing "user" is tolerated and leaves user null.
		if(object.has("user"))
		{
			JSONObject userObj = object.getJSONObject("user");
			if(userObj!=null)
			{
				ItemUser user = new ItemUser();
				user.avatar = JsonParserBase.getString(userObj, "avatar");
				user.name = JsonParserBase.getString(userObj, "nickname");
				user.phone = JsonParserBase.getString(userObj, "phone");
				user.gender = JsonParserBase.getInt(userObj, "gender");
				user.gardenId = JsonParserBase.getInt(userObj, "communityId");
				user.gardenName = JsonParserBase.getString(userObj, "communityName");
				item.user = user;
			}
		}
		
		if(object.has("text"))
		{
			item.urlData = new ItemCircleTopicUrl();
			JSONObject textObject = object.getJSONObject("text");
			item.urlData.cover = JsonParserBase.getString(textObject, "cover");
			item.urlData.title = JsonParserBase.getString(textObject, "title");
			item.urlData.url = JsonParserBase.getString(textObject, "url");
			if(TextUtils.isEmpty(item.urlData.url))
				item.urlData = null;
		}
		return item;
	}
	
	/**
	 * Parses the "diarys" array. The topic id comes from "trendsId", and hasUp and reportCount are
	 * not read.
	 */
	public static List<ItemListCircleTopic> parserDiaryList(JSONObject jo) throws JSONException
	{
		JSONArray arrays = jo.getJSONArray("diarys");
		List<ItemListCircleTopic> list = new ArrayList<ItemListCircleTopic>();
		for(int i=0;i<arrays.length();i++)
		{
			JSONObject object = arrays.getJSONObject(i);
			ItemListCircleTopic item = new ItemListCircleTopic();
			// These direct org.json calls throw when "trendsId", "publishTime", "upCount" or
			// "commentCount" is missing or not numeric.
			item.id = object.getInt("trendsId");
			item.circleName = JsonParserBase.getString(object, "circlesName");
			item.content = JsonParserBase.getString(object, "content");
			item.circleId = JsonParserBase.getInt(object, "circlesId");
			// Read as long here, so values beyond int range are kept in this path.
			item.publishTime = object.getLong("publishTime");
			item.chatRoomId = JsonParserBase.getString(object, "chatRoomId");
			
			JSONArray images = object.getJSONArray("images");
			if(images!=null)
			{
				item.images = new ArrayList<>();
				for(int j=0;j<images.length();j++)
				{
					item.images.add(images.getString(j));
				}
			}
			
			if(item.images.size()==1)
			{
				item.imageWidth = JsonParserBase.getInt(object, "width");
				item.imageHeight = JsonParserBase.getInt(object, "height");
			}
			
			item.upCount = object.getInt("upCount");
			item.commentCount = object.getInt("commentCount");
			
			JSONObject userObj = object.getJSONObject("user");
			if(userObj!=null)
			{
				ItemUser user = new ItemUser();
				user.avatar = JsonParserBase.getString(userObj, "avatar");
				user.name = JsonParserBase.getString(userObj, "nickname");
				user.phone = JsonParserBase.getString(userObj, "phone");
				item.user = user;
			}
			
			if(object.has("text"))
			{
				item.urlData = new ItemCircleTopicUrl();
				JSONObject textObject = object.getJSONObject("text");
				item.urlData.cover = JsonParserBase.getString(textObject, "cover");
				item.urlData.title = JsonParserBase.getString(textObject, "title");
				item.urlData.url = JsonParserBase.getString(textObject, "url");
				if(TextUtils.isEmpty(item.urlData.url))
					item.urlData = null;
			}
			
			if(object.has("recentComments"))
			{
				JSONArray commentArray = object.getJSONArray("recentComments");
				for(int comIndex=0;comIndex<commentArray.length();comIndex++)
				{
					JSONObject comObj = commentArray.getJSONObject(comIndex);
					ItemTopicComment comItem = new ItemTopicComment();
					comItem.id = JsonParserBase.getInt(comObj, "id");
					comItem.userId = JsonParserBase.getInt(comObj.getJSONObject("user"), "id");
					comItem.userName =  JsonParserBase.getString(comObj.getJSONObject("user"), "nickname");
					comItem.content = JsonParserBase.getString(comObj, "content");
					comItem.publishTime = JsonParserBase.getInt(comObj, "publishTime");
					
					item.comments.add(comItem);
				}
			}
			
			list.add(item);
		}
		return list;
	}
	/**
	 * Lists the scalar fields plus images; user, urlData, comments, image size and pin are left
	 * out.
	 */
	@Override
	public String toString() {
		return "ItemListCircleTopic [content=" + content + ", insertTime="
				+ insertTime + ", publishTime=" + publishTime + ", images="
				+ images + ", userId=" + userId + ", id=" + id
				+ ", circleId=" + circleId + ", hasUp=" + hasUp + ", upCount="
				+ upCount + ", commentCount=" + commentCount + ", chatRoomId=" + chatRoomId + ", reportCount=" + reportCount + ", circleName=" + circleName + "]";
	}
	
}
