/*
 * Builds one VR list entry from a server JSON object and carries download progress fields that
 * parsing leaves at their defaults. parserList reads a named array and maps each element through
 * parserSingle, which copies JSON keys into fields using the base class's typed getters.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.filedownload.DownloadStatus;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemVRList extends JsonParserBase {
	public int id;
	public int type;
	public String title;
	public String subTitle;
	public String content;
	public String image;
	public String imageBg;
	public String newsUrl;

	public String videoUrl;
	public String videoLength;
	public String videoSize;

	public boolean isBanner;
	public boolean isRecommend;
	public long insertTime;
	public boolean isCollected;
	public String shareUrl;

	public String hitCount;
	public String contactPhone;

	// 下载
	public DownloadStatus downloadStatus = DownloadStatus.notExist;
	public long downloadTotal;
	public long downloadSoFar;
	public BaseDownloadTask downloadTask;

	public static List<ItemVRList> parserList(JSONObject VrObject, String key) throws JSONException {
		List<ItemVRList> list = new ArrayList<ItemVRList>();
		// getJSONArray throws JSONException when the key is absent or not an array; an empty array
		// gives an empty list.
		JSONArray array = VrObject.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ItemVRList item = parserSingle(object);
			list.add(item);
		}
		return list;
	}

	public static ItemVRList parserSingle(JSONObject object) throws JSONException {
		ItemVRList item = new ItemVRList();
		item.id = getInt(object, "id");
		item.type = getInt(object, "type");
		item.image = getString(object, "cover");
		item.imageBg = getString(object, "cover_bg");
		item.title = getString(object, "title");
		item.subTitle = getString(object, "subTitle");
		item.content = getString(object, "content");
		item.newsUrl = getString(object, "link");
		item.videoUrl = getString(object, "videoUrl");
		item.videoLength = getString(object, "videoLast");
		item.videoSize = getString(object, "videoSize");
		// Only videoSize is turned from null into an empty string.
		if (item.videoSize == null)
			item.videoSize = "";
		item.shareUrl = getString(object, "shareUrl");
		item.contactPhone = getString(object, "tel");
		item.hitCount = getString(object, "hitCount");
		// Each flag is true only when the integer is exactly 1; 0, 2 or any other value gives
		// false.
		item.isBanner = getInt(object, "isRoll") == 1;
		item.isRecommend = getInt(object, "isRecommend") == 1;
		// The raw value is multiplied by 1000, so 1500 becomes 1500000.
		item.insertTime = getLong(object, "insertTime") * 1000;
		item.isCollected = getInt(object, "isFavorite") == 1;
		return item;
	}
}
