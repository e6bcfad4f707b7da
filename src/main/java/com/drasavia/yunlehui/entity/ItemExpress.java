/*
 * Flattens express parcel records that the response groups in two levels into one list. The outer
 * "list" holds groups, each with a "count" and its own inner "list" of parcels. Each parcel
 * becomes one ItemExpress that carries its group's count.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemExpress extends JsonParserBase {
	public String expressCompany;
	public boolean expressIsReceived;
	public long expressReceiveTime;
	public long expressInsertTime;
	public String communityName;
	public String phone;
	public int expressCount;
	public String expressNumber;
	
	public static List<ItemExpress> parserExpressList(JSONObject object) throws JSONException {
		JSONArray dataDateArray = getJSONArray(object, "list");
		List<ItemExpress> items = new ArrayList<>();
		for (int i = 0; i < dataDateArray.length(); i++) {
			JSONObject dataDateObject = dataDateArray.getJSONObject(i);
			// Read once per group and copied into every parcel of that group, so three parcels in
			// a group of count 3 each report 3.
			int totalCount = getInt(dataDateObject, "count");
			JSONArray dataArray = getJSONArray(dataDateObject, "list");
			for (int j = 0; j < dataArray.length(); j++) {
				JSONObject dataObject = dataArray.getJSONObject(j);
				ItemExpress item = new ItemExpress();
				item.expressCompany = getString(dataObject, "expressCompany");
				// Any non-zero status counts as received; only 0 means not received.
				item.expressIsReceived = getInt(dataObject, "status") != 0;
				// The 1000L literal makes the product a long: 2000000000 * 1000L gives
				// 2000000000000, which an int product would overflow.
				item.expressReceiveTime = getInt(dataObject, "receiveTime") * 1000L;
				item.communityName = getString(dataObject, "communityName");
				item.expressInsertTime = getInt(dataObject, "insertTime") * 1000L;
				item.phone = getString(dataObject, "phone");
				item.expressNumber = getString(dataObject, "expressNumber");
				item.expressCount = totalCount;
				items.add(item);
			}
		}
		return items;
	}
	
}
