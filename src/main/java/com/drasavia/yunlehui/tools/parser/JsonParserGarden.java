/*
 * Turns server JSON about communities into ItemGarden objects and writes some results into SPUtils
 * preferences. parserGardenList builds a list from an already parsed object and marks the entry
 * whose id matches the stored "garden_id". parserGarden and parserJoinGarden parse raw text. When
 * the community carries a "flags" array, both convert it into a digit string stored under
 * "sp_home_tab", so the stored tab order follows the order of the flags. parserJoinGarden returns
 * nothing: its results exist only as the saved current user and current garden.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserGarden extends JsonParserBase{
	public static List<ItemGarden> parserGardenList(JSONObject json) throws JSONException{
		JSONObject data = json.getJSONObject("data");
		List<ItemGarden> items = null;

		if(null != data){
			JSONArray arrayList = data.getJSONArray("list");
			if(null != arrayList){
				items = new ArrayList<ItemGarden>();
				// Read once before the loop. The default of -1 means that when no garden has been
				// saved, no item whose id is not -1 gets checked. Example: with 7 stored, only the
				// item with id 7 has isCheck true.
				int SELECTED_GARDEN_ID = SPUtils.getInstance().getInt("garden_id",-1);
				for(int i=0;i<arrayList.length();i++){
					JSONObject obj = arrayList.getJSONObject(i);
					ItemGarden item = new ItemGarden();
					// These use org.json's own getters, so a missing or mistyped key throws
					// JSONException and aborts the whole list.
					item.name = obj.getString("name");
					item.imgUrl = obj.getString("logo");
					item.addr = obj.getString("desc");
					item.count = obj.getInt("userCount");
					item.id = obj.getInt("id");
					item.isMard = false;
					item.isCheck = item.id == SELECTED_GARDEN_ID;

					items.add(item);
				}
			}
		}

		return items;
	}

	public static ItemGarden parserGarden(String jsonData) throws JSONException {
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		// A non-zero cn is a server-side failure; its "message" becomes the exception text, so
		// callers handle parse errors and server errors as one exception type.
		if (cn != 0) {
			throw new JSONException(json.getString("message"));
		}

		JSONObject user = json.getJSONObject("data").getJSONObject("community");
		ItemGarden ret = new ItemGarden();
		ret.name = getString(user, "name");
		ret.imgUrl = getString(user, "logo");
		ret.addr = getString(user, "desc");
		ret.count = getInt(user, "userCount");
		ret.id = getInt(user,"id");
		if (user.has("flags")) {
			JSONArray arr = user.getJSONArray("flags");
			// Holds one digit per recognised flag type, in array order; unrecognised types add
			// nothing. Example: flags [circlePage, servicePage, other] give "10". An empty array
			// stores "" over any earlier value, while an absent "flags" key leaves the stored
			// value as it was.
			String homeTabs = "";
			for (int i = 0; i < arr.length(); ++i) {
				JSONObject flag = arr.getJSONObject(i);
				String type = flag.getString("type");
				switch (type) {
					case "servicePage":
						homeTabs = homeTabs + "0";
						break;
					case "circlePage":
						homeTabs = homeTabs + "1";
						break;
					case "nearbyPage":
						homeTabs = homeTabs + "2";
						break;
					case "myselfPage":
						homeTabs = homeTabs + "3";
						break;
					case "scanPage":
						homeTabs = homeTabs + "4";
						break;
				}
			}
			SPUtils.getInstance().putString("sp_home_tab",homeTabs);
		}
		return ret;
	}

	/**
	 * Expects data.data for the user and data.community for the garden. The user is saved before
	 * the community is read, so a missing "community" throws after the new user is already stored.
	 */
	public static void parserJoinGarden(String jsonData) throws JSONException{
		JSONObject json = new JSONObject(jsonData);
		JSONObject data = json.getJSONObject("data");
		JSONObject data2 = data.getJSONObject("data");
		ItemUser user = new ItemUser();
		user.id = getInt(data2,"id");
		user.role = getInt(data2,"role");
		user.idNumber = getString(data2,"idCard");
		user.name = getString(data2,"nickname");
		user.phone = getString(data2,"phone");
		user.gender = getInt(data2,"gender");
		user.avatar = getString(data2,"avatar");
		user.gardenId = getInt(data2,"communityId");
		user.money = getInt(data2,"money");
		user.gold = getInt(data2,"gold");
		user.address = getString(data2,"address");
		user.isBoss = getInt(data2,"isBoss");
		user.fullName = getString(data2,"fullName");
		SPUtils.getInstance().saveCurrentUser(user);

		JSONObject data3 = data.getJSONObject("community");
		// Only id, name, logo and desc are filled here; count is not set from this response.
		ItemGarden garden = new ItemGarden();
		garden.id = getInt(data3,"id");
		garden.name = getString(data3,"name");
		garden.imgUrl = getString(data3,"logo");
		garden.addr = getString(data3,"desc");
		SPUtils.getInstance().saveCurrentGarden(garden);

		// Same type-to-digit mapping as in parserGarden, so both paths write comparable
		// "sp_home_tab" strings.
		if (data3.has("flags")) {
			JSONArray arr = data3.getJSONArray("flags");
			String homeTabs = "";
			for (int i = 0; i < arr.length(); ++i) {
				JSONObject flag = arr.getJSONObject(i);
				String type = flag.getString("type");
				switch (type) {
					case "servicePage":
						homeTabs = homeTabs + "0";
						break;
					case "circlePage":
						homeTabs = homeTabs + "1";
						break;
					case "nearbyPage":
						homeTabs = homeTabs + "2";
						break;
					case "myselfPage":
						homeTabs = homeTabs + "3";
						break;
					case "scanPage":
						homeTabs = homeTabs + "4";
						break;
				}
			}
			SPUtils.getInstance().putString("sp_home_tab",homeTabs);
		}
	}
}
