/*
 * Builds a list of id/name pairs from the "list" array inside the given object, one ItemVrMainList
 * per array entry in index order.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemVrMainList extends JsonParserBase {
	public int vrMainId;
	public String VrMainName;

	/**
	 * The name key goes into VrMainName and id into vrMainId; an empty "list" array returns an
	 * empty list.
	 */
	public static List<ItemVrMainList> parserVrMainListData(JSONObject VrMainListObject) throws JSONException {
		JSONArray array = getJSONArray(VrMainListObject, "list");
		List<ItemVrMainList> list = new ArrayList<ItemVrMainList>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ItemVrMainList item = new ItemVrMainList();
			item.VrMainName = getString(object, "name");
			item.vrMainId = getInt(object, "id");
			list.add(item);
		}
		return list;
	}
}
