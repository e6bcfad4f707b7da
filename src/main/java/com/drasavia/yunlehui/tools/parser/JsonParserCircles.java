/*
 * Turns server JSON responses about circles, circle topics (trends), diaries and topic comments
 * into entity objects. The String overloads first check the integer "cn" status code and throw
 * JSONException carrying the response's "message" when it is not 0. The JSONObject overloads walk
 * a "data" object holding an array and build one entity per element. Topic-shaped parsers share
 * the same steps for images, the user, the "text" link card and recent comments. Comment parsing
 * recurses through nested "reComment" objects.
 */
package com.drasavia.yunlehui.tools.parser;

import android.text.TextUtils;

import com.drasavia.yunlehui.entity.ItemCircleTopicUrl;
import com.drasavia.yunlehui.entity.ItemListCircle;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemListTopicComment;
import com.drasavia.yunlehui.entity.ItemTopicComment;
import com.drasavia.yunlehui.entity.ItemUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserCircles extends JsonParserBase {
	/**
	 * Reads data.list into ItemListCircle entries using the strict org.json getters, so a missing
	 * or mistyped field in any element raises JSONException and no partial list is returned.
	 */
	public static List<ItemListCircle> parserCircleList(JSONObject jsonObject) throws JSONException {

		// org.json getJSONObject and getJSONArray throw JSONException when the key is absent, so a
		// response without "data" or "list" fails rather than reaching the null return.
		JSONObject data = jsonObject.getJSONObject("data");
		if (data != null) {
			JSONArray arrays = data.getJSONArray("list");
			if (arrays != null) {
				List<ItemListCircle> list = new ArrayList<ItemListCircle>();
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject obj = arrays.getJSONObject(i);
					ItemListCircle item = new ItemListCircle();
					item.id = obj.getInt("id");
					item.slogan = obj.getString("slogan");
					item.name = obj.getString("name");
					item.logo = obj.getString("logo");
					item.userCount = obj.getInt("userCount");
					item.hasIn = obj.getInt("hasIn");
					list.add(item);
				}
				return list;
			}
		}
		return null;
	}

	/**
	 * Wraps the JSONObject overload with the status check: for example, a response whose "cn" is 1
	 * throws with its "message" text, and only "cn" 0 reaches the list parsing.
	 */
	public static List<ItemListCircleTopic> parserCircleTopicList(String json) throws JSONException {
		JSONObject jsonData = new JSONObject(json);
		int cn = jsonData.getInt("cn");
		if (cn != 0) {
			throw new JSONException(jsonData.getString("message"));
		}

		return parserCircleTopicList(jsonData);
	}

	/**
	 * Builds topic entries from data.list, reading scalar fields through the inherited
	 * getInt/getString helpers instead of the strict getters used for circles.
	 */
	public static List<ItemListCircleTopic> parserCircleTopicList(JSONObject jsonObject) throws JSONException {

		JSONObject data = jsonObject.getJSONObject("data");
		if (data != null) {
			JSONArray arrays = data.getJSONArray("list");
			if (arrays != null) {
				List<ItemListCircleTopic> list = new ArrayList<ItemListCircleTopic>();
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject obj = arrays.getJSONObject(i);
					ItemListCircleTopic item = new ItemListCircleTopic();

					item.id = getInt(obj, "id");
					// The list payload spells the circle id key "circlesId", while the
					// single-topic payload uses "circleId".
					item.circleId = getInt(obj, "circlesId");
					item.circleName = getString(obj, "circleName");
					item.content = getString(obj, "content");
					item.insertTime = getInt(obj, "insertTime");
					item.publishTime = getInt(obj, "publishTime");
					item.chatRoomId = getString(obj, "chatRoomId");
					item.userId = getInt(obj, "userId");
					item.pin = getInt(obj, "pin");

					// Images are copied in array order; the width and height fields are read only
					// when there is exactly one image.
					JSONArray images = obj.getJSONArray("images");
					if (images != null) {

						item.images = new ArrayList<String>();
						for (int j = 0; j < images.length(); j++) {
							item.images.add(images.getString(j));
						}
					}
					if (item.images.size() == 1) {
						item.imageWidth = getInt(obj, "width");
						item.imageHeight = getInt(obj, "height");
					}

					item.hasUp = getInt(obj, "hasUp");
					item.upCount = getInt(obj, "upCount");
					item.commentCount = getInt(obj, "commentCount");
					item.reportCount = getInt(obj, "reportCount");

					// The author only gets avatar, nickname and phone here; the single-topic
					// parser also reads gender and community fields.
					JSONObject userObj = obj.getJSONObject("user");
					if (userObj != null) {
						ItemUser user = new ItemUser();
						user.avatar = getString(userObj, "avatar");
						user.name = getString(userObj, "nickname");
						user.phone = getString(userObj, "phone");
						item.user = user;
					}

					// The link card is kept only when its "url" is non-empty, so a "text" object
					// with cover and title but no url leaves urlData null.
					if (obj.has("text")) {
						item.urlData = new ItemCircleTopicUrl();
						JSONObject textObject = obj.getJSONObject("text");
						item.urlData.cover = getString(textObject, "cover");
						item.urlData.title = getString(textObject, "title");
						item.urlData.url = getString(textObject, "url");
						if (TextUtils.isEmpty(item.urlData.url)) {
							item.urlData = null;
						}
					}

					// Each recent comment takes its author id and nickname from a nested "user"
					// object, and the comments are appended to item.comments in server order.
					if (obj.has("recentComments")) {
						JSONArray commentArray = obj.getJSONArray("recentComments");
						for (int j = 0; j < commentArray.length(); j++) {
							JSONObject commentData = commentArray.getJSONObject(j);
							ItemTopicComment comment = new ItemTopicComment();
							comment.id = getInt(commentData, "id");
							comment.userId = getInt(commentData.getJSONObject("user"), "id");
							comment.userName = getString(commentData.getJSONObject("user"), "nickname");
							comment.content = getString(commentData, "content");
							comment.publishTime = getInt(commentData, "publishTime");
							item.comments.add(comment);
						}
					}
					list.add(item);
				}
				return list;
			}
		}
		return null;
	}

	/**
	 * Parses one topic from data.trends and maps the status code three ways: 0 parses, 9001
	 * returns a placeholder, and any other code throws with "message".
	 */
	public static ItemListCircleTopic parserCircleTopic(String json) throws JSONException {
		JSONObject jsonData = new JSONObject(json);

		int cn = jsonData.getInt("cn");
		ItemListCircleTopic item = null;
		// For code 9001 no payload is read; callers get an item whose id is -1 and whose other
		// fields keep their defaults.
		if (cn == 9001) {
			item = new ItemListCircleTopic();
			item.id = -1;
		} else if (cn == 0) {
			// The topic sits one level deeper than in the list responses, under data.trends.
			JSONObject object = jsonData.getJSONObject("data");
			object = object.getJSONObject("trends");
			item = new ItemListCircleTopic();
			item.id = getInt(object, "id");
			item.circleId = getInt(object, "circleId");
			item.circleName = getString(object, "circleName");
			// The community id is stored in gardenId, both on the topic and on its user.
			item.gardenId = getInt(object, "communityId");
			item.content = getString(object, "content");
			item.insertTime = getInt(object, "insertTime");
			item.publishTime = getInt(object, "publishTime");
			item.chatRoomId = getString(object, "chatRoomId");

			JSONArray images = object.getJSONArray("images");
			if (images != null) {
				item.images = new ArrayList<String>();
				for (int j = 0; j < images.length(); j++) {
					item.images.add(images.getString(j));
				}
			}
			if (item.images.size() == 1) {
				item.imageWidth = getInt(object, "width");
				item.imageHeight = getInt(object, "height");
			}

			item.hasUp = getInt(object, "hasUp");
			item.upCount = getInt(object, "upCount");
			item.commentCount = getInt(object, "commentCount");
			item.reportCount = getInt(object, "reportCount");

			// Unlike the list parsers, "user" is optional here and is skipped when the key is
			// absent.
			if (object.has("user")) {
				JSONObject userObj = object.getJSONObject("user");
				if (userObj != null) {
					ItemUser user = new ItemUser();
					user.avatar = getString(userObj, "avatar");
					user.name = getString(userObj, "nickname");
					user.phone = getString(userObj, "phone");
					user.gender = getInt(userObj, "gender");
					user.gardenId = getInt(userObj, "communityId");
					user.gardenName = getString(userObj, "communityName");
					item.user = user;
				}
			}

			if (object.has("text")) {
				item.urlData = new ItemCircleTopicUrl();
				JSONObject textObject = object.getJSONObject("text");
				item.urlData.cover = getString(textObject, "cover");
				item.urlData.title = getString(textObject, "title");
				item.urlData.url = getString(textObject, "url");
				if (TextUtils.isEmpty(item.urlData.url)) {
					item.urlData = null;
				}
			}

		} else {
			throw new JSONException(jsonData.getString("message"));
		}
		return item;
	}

	/**
	 * Parses diary entries, which reuse ItemListCircleTopic but come from data.diarys with their
	 * own key names.
	 */
	public static List<ItemListCircleTopic> parserDiaryList(JSONObject jsonObject) throws JSONException {

		JSONObject data = jsonObject.getJSONObject("data");
		if (data != null) {
			// The array key is "diarys", not "list".
			JSONArray arrays = data.getJSONArray("diarys");
			if (arrays != null) {
				List<ItemListCircleTopic> list = new ArrayList<ItemListCircleTopic>();
				for (int i = 0; i < arrays.length(); i++) {
					JSONObject obj = arrays.getJSONObject(i);
					ItemListCircleTopic item = new ItemListCircleTopic();

					// The id comes from "trendsId" through the strict getter, so an entry without
					// it throws JSONException.
					item.id = obj.getInt("trendsId");
					item.circleName = getString(obj, "circlesName");
					item.content = getString(obj, "content");
					item.circleId = getInt(obj, "circlesId");
					// publishTime is read with getLong here, while the other parsers read it
					// through getInt.
					item.publishTime = obj.getLong("publishTime");
					item.chatRoomId = getString(obj, "chatRoomId");

					JSONArray images = obj.getJSONArray("images");
					if (images != null) {

						item.images = new ArrayList<String>();
						for (int j = 0; j < images.length(); j++) {
							item.images.add(images.getString(j));
						}
					}
					if (item.images.size() == 1) {
						item.imageWidth = getInt(obj, "width");
						item.imageHeight = getInt(obj, "height");
					}

					// upCount and commentCount use the strict getters and fail when missing; hasUp
					// and reportCount are not read for diaries.
					item.upCount = obj.getInt("upCount");
					item.commentCount = obj.getInt("commentCount");

					JSONObject userObj = obj.getJSONObject("user");
					if (userObj != null) {
						ItemUser user = new ItemUser();
						user.avatar = getString(userObj, "avatar");
						user.name = getString(userObj, "nickname");
						user.phone = getString(userObj, "phone");
						item.user = user;
					}

					if (obj.has("text")) {
						item.urlData = new ItemCircleTopicUrl();
						JSONObject textObject = obj.getJSONObject("text");
						item.urlData.cover = getString(textObject, "cover");
						item.urlData.title = getString(textObject, "title");
						item.urlData.url = getString(textObject, "url");
						if (TextUtils.isEmpty(item.urlData.url)) {
							item.urlData = null;
						}
					}

					if (obj.has("recentComments")) {
						JSONArray commentArray = obj.getJSONArray("recentComments");
						for (int j = 0; j < commentArray.length(); j++) {
							JSONObject commentData = commentArray.getJSONObject(j);
							ItemTopicComment comment = new ItemTopicComment();
							comment.id = getInt(commentData, "id");
							comment.userId = getInt(commentData.getJSONObject("user"), "id");
							comment.userName = getString(commentData.getJSONObject("user"), "nickname");
							comment.content = getString(commentData, "content");
							comment.publishTime = getInt(commentData, "publishTime");
							item.comments.add(comment);
						}
					}
					list.add(item);
				}
				return list;
			}
		}
		return null;
	}

	/**
	 * Checks the status code, then parses each element of data.comments and keeps only non-null
	 * results, so the returned list can be empty but not null.
	 */
	public static List<ItemListTopicComment> parserCommentsList(String json) throws JSONException {
		JSONObject jsonData = new JSONObject(json);
		int cn = jsonData.getInt("cn");
		if (cn != 0) {
			throw new JSONException(jsonData.getString("message"));
		}
		JSONArray array = jsonData.getJSONObject("data").getJSONArray("comments");

		List<ItemListTopicComment> items = new ArrayList<ItemListTopicComment>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ItemListTopicComment item = parserComment(object);
			if (item != null) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Builds one comment with its user and, recursively, the comment it replies to; a null input
	 * yields null.
	 */
	private static ItemListTopicComment parserComment(JSONObject object) throws JSONException {
		ItemListTopicComment item = null;
		if (object == null) {
			return null;
		}
		item = new ItemListTopicComment();
		item.id = getInt(object, "id");
		item.content = getString(object, "content");
		item.publishTime = getInt(object, "publishTime");
		item.type = getString(object, "contentType");
		// "contentDesc" holds the voice length as text, for example "12" gives voiceLength 12.
		String lengthString = getString(object, "contentDesc");

		// An empty or null length leaves voiceLength unset; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which is not a JSONException.
		if (lengthString != null && !lengthString.isEmpty()) {
			item.voiceLength = Integer.parseInt(lengthString);
		}

		// Every comment must carry a "user" object, because getJSONObject throws when it is
		// absent.
		JSONObject userObject = object.getJSONObject("user");
		ItemUser user = new ItemUser();
		user.id = getInt(userObject, "id");
		user.name = getString(userObject, "nickname");
		user.avatar = getString(userObject, "avatar");
		user.phone = getString(userObject, "phone");
		item.user = user;

		// Recursion follows the reply chain as deep as the JSON nests it, each level built by this
		// same method.
		if (object.has("reComment")) {
			item.reComment = parserComment(object.getJSONObject("reComment"));
		}

		return item;
	}
}
