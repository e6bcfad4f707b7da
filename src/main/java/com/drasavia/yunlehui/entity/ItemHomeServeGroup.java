/*
 * Parses home service groups from an array whose key the caller supplies, delegating each group's
 * "list" to ItemServe.parserServeList. It keeps a group only when it has items or its homeType is
 * 5. When a "head" object is present, three of its flags are also stored in shared preferences as
 * a digit string.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemHomeServeGroup extends JsonParserBase {
	public String name;
	public String icon;
	public String type;
	public int homeType;
	public int id;
	public int insertTime;
	public int hidden;
	public List<ItemServe> list;

	public static List<ItemHomeServeGroup> parserHomeServe(JSONObject object, String keyStr) throws Exception {
		List<ItemHomeServeGroup> result = new ArrayList<>();
		// keyStr lets one parser serve responses that place the group array under different keys.
		JSONArray array = object.getJSONArray(keyStr);
		for (int i = 0; i < array.length(); i++) {
			JSONObject serveObject = array.getJSONObject(i);
			ItemHomeServeGroup serve = new ItemHomeServeGroup();
			serve.name = getString(serveObject, "name");
			serve.icon = getString(serveObject, "icon");
			serve.type = getString(serveObject, "type");
			serve.homeType = getInt(serveObject, "homeType");
			serve.id = getInt(serveObject, "id");
			serve.insertTime = getInt(serveObject, "insertTime");
			serve.hidden = getInt(serveObject, "hidden");
			JSONArray serveListArray = serveObject.getJSONArray("list");
			List<ItemServe> serveArray = ItemServe.parserServeList(serveListArray);
			serve.list = new ArrayList<>(serveArray);
			// Groups with an empty list are dropped unless homeType is 5, which is kept even with
			// no items.
			if (serve.homeType == 5 || serve.list.size() != 0) {
				result.add(serve);
			}
		}
		if(object.has("head")) {
			JSONObject headObject = object.getJSONObject("head");
			// The leading "" forces string concatenation from left to right: sweep 1, key 0,
			// nearby 1 store "101". Without it the ints would add up to 2.
			SPUtils.getInstance().putString("sp_home_top_hide", "" + getInt(headObject, "sweep") + getInt(headObject, "key") + getInt(headObject, "nearby"));
		}
		return result;
	}
}
