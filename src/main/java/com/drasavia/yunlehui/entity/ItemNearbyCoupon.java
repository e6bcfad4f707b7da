/*
 * Turns a JSON array of coupons into ItemNearbyCoupon objects. It takes the array itself, not a
 * wrapping object, so ItemListNearby.parserDetail can pass in its "newCoupons" array.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemNearbyCoupon extends JsonParserBase {
	public String title;
	public long startTime,endTime;
	public int couponId;

	/**
	 * Not filled by parserList.
	 */
	public int merchantId;

	public static List<ItemNearbyCoupon> parserList(JSONArray arrays) throws JSONException
	{
		List<ItemNearbyCoupon> items = new ArrayList<>();
		for(int i=0;i<arrays.length();i++)
		{
			ItemNearbyCoupon item = new ItemNearbyCoupon();
			JSONObject object = arrays.getJSONObject(i);
			item.couponId = getInt(object, "id");
			item.title = getString(object, "title");
			// Both times are multiplied by 1000, so a start of 3600 becomes 3600000.
			item.startTime = getLong(object, "startTime")*1000;
			item.endTime = getLong(object, "endTime")*1000;
			items.add(item);
		}
		return items;
	}
}
