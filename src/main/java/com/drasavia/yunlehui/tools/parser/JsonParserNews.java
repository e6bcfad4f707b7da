/*
 * Parses a news response into banners from data.recommendList and entries from data.newsData after
 * checking "cn", which throws with the server message when non-zero. Both arrays are parsed into
 * temporary lists first. The caller's lists are replaced only after both succeed, so a failure
 * leaves them unchanged.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemNewsBanner;
import com.drasavia.yunlehui.entity.ItemNewsList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserNews extends JsonParserBase
{
	/**
	 * Returns nothing; results go into the caller-owned banners and items lists.
	 */
	public static void parserNewslist(String jsonData, List<ItemNewsBanner> banners, List<ItemNewsList> items) throws Exception
	{
		List<ItemNewsBanner> newBanners = new ArrayList<ItemNewsBanner>();
		List<ItemNewsList> newItems = new ArrayList<ItemNewsList>();
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");
		JSONArray arrayBanner = data.getJSONArray("recommendList");
		for(int i=0;i<arrayBanner.length();i++){
			JSONObject arrayObj = arrayBanner.getJSONObject(i);
			ItemNewsBanner ret = new ItemNewsBanner();
			ret.id = getInt(arrayObj,"id");
			ret.url = getString(arrayObj,"url");
			ret.image = getString(arrayObj,"image");
			ret.title = getString(arrayObj,"title");
			ret.nowBuyUrl = getString(arrayObj,"nowBuyUrl");
			ret.collectsTime = getInt(arrayObj,"collectsTime");
			newBanners.add(ret);
		}

		JSONArray arrayList = data.getJSONArray("newsData");
		for(int i=0;i<arrayList.length();i++){
			JSONObject arrayGridObj = arrayList.getJSONObject(i);

			ItemNewsList item = new ItemNewsList();
			item.title = getString(arrayGridObj, "title");
			item.label = getString(arrayGridObj, "label");
			item.cover = getString(arrayGridObj, "cover");
			item.image = getString(arrayGridObj, "image");
			item.publishTime = getInt(arrayGridObj, "publishTime");
			item.viewCount = getInt(arrayGridObj, "viewCount");
			item.hidden = getInt(arrayGridObj, "hidden");
			item.contentType = getInt(arrayGridObj,"contentType");
			item.link = getString(arrayGridObj, "link");
			item.catgroup = getString(arrayGridObj, "catgroup");
			item.catgroupId = getInt(arrayGridObj, "catgroupId");
			item.type = getInt(arrayGridObj, "type");
			// Both prices are read as doubles, unlike the other numeric fields here, which are
			// ints.
			item.price = getDouble(arrayGridObj, "price");
			item.originalPrice = getDouble(arrayGridObj, "originalPrice");
			item.videoUrl = getString(arrayGridObj, "videoUrl");
			item.id = getInt(arrayGridObj, "id");
			item.special = getInt(arrayGridObj, "special");
			item.recommend = getInt(arrayGridObj, "recommend");
			item.content = getString(arrayGridObj, "content");
			item.hdCover = getString(arrayGridObj, "hdCover");
			item.hdImage = getString(arrayGridObj, "hdImage");
			item.url = getString(arrayGridObj, "url");
			item.nowBuyUrl = getString(arrayGridObj, "nowBuyUrl");
			item.status = getInt(arrayGridObj, "status");
			newItems.add(item);
		}

		// Clearing and refilling keeps the caller's list instances, so existing references see the
		// new contents.
		banners.clear();
		banners.addAll(newBanners);
		items.clear();
		items.addAll(newItems);
	}
}
