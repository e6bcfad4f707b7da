/*
 * Parses key applications from "list", turning each numeric status into an ApplyStatus value. 0
 * becomes CAN_APPLY, 1 becomes APPLIED and 2 becomes APPLYING.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemKeyApply {
	public int id;
	public String name;
	public ApplyStatus status;
	
	public static List<ItemKeyApply> parserKeyApplyList(JSONObject object) throws JSONException {
		List<ItemKeyApply> keyApplies = new ArrayList<>();
		JSONArray dataArray = object.getJSONArray("list");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject dataObject = dataArray.getJSONObject(i);
			ItemKeyApply item = new ItemKeyApply();
			item.id = JsonParserBase.getInt(dataObject, "id");
			item.name = JsonParserBase.getString(dataObject, "name");
			int n = JsonParserBase.getInt(dataObject, "status");
			// Any status other than 0, 1 or 2 matches no case and leaves item.status null, so
			// callers reading status must handle null.
			switch (n) {
				case 0:
					item.status = ApplyStatus.CAN_APPLY;
					break;
				case 1:
					item.status = ApplyStatus.APPLIED;
					break;
				case 2:
					item.status = ApplyStatus.APPLYING;
					break;
			}
			keyApplies.add(item);
		}
		return keyApplies;
	}
	
	public enum ApplyStatus {
		CAN_APPLY, APPLIED, APPLYING
	}
}
