/*
 * Converts home tab JSON into ItemHomeTabUI entries and builds a fixed default tab set for when no
 * community is chosen. parserList maps each page name string to the type codes listed on the type
 * field. When isOverdue is true it leaves the title, icons and colours null.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeTabUI extends JsonParserBase {
	public int type; // 0 : SERVE 首页, 1 : CIRCLE 圈子, 2 : NEAR 附近, 3 : MINE 我的, 4 : SCAN 扫描
	public int order;
	public String title;
	public String normalImg;
	public String checkedImg;
	public String normalTextColor;
	public String checkedTextColor;

	public static List<ItemHomeTabUI> parserList(JSONArray array, boolean isOverdue) throws JSONException {
		List<ItemHomeTabUI> results = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			ItemHomeTabUI item = new ItemHomeTabUI();
			JSONObject object = array.getJSONObject(i);
			item.order = getInt(object, "order");
			// An unrecognised type string matches no case, so type keeps its default 0, the same
			// as "servicePage".
			switch (getStringNoneNull(object, "type")) {
				case "servicePage":
					item.type = 0;
					break;
				case "circlePage":
					item.type = 1;
					break;
				case "nearbyPage":
					item.type = 2;
					break;
				case "myselfPage":
					item.type = 3;
					break;
				case "scanPage":
					item.type = 4;
					break;
				default:
					break;
			}
			// When isOverdue is true, only order and type are filled, leaving the visual fields
			// null.
			if (!isOverdue) {
				item.title = getString(object, "name");
				item.normalImg = getString(object, "unicon");
				item.checkedImg = getString(object, "nicon");
				item.normalTextColor = getString(object, "uncolor");
				item.checkedTextColor = getString(object, "color");
			}
			results.add(item);
		}
		return results;
	}
	
	/**
	 * Builds five tabs in the order service, circle, scan, nearby, mine (codes 0, 1, 4, 2, 3), so
	 * scan sits in the middle slot. order, title and images are left at defaults.
	 */
	public static List<ItemHomeTabUI> makeNoGardenList() {
		List<ItemHomeTabUI> items = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			ItemHomeTabUI item = new ItemHomeTabUI();
			switch (i) {
				case 0:
					item.type = 0;
					break;
				case 1:
					item.type = 1;
					break;
				case 2:
					item.type = 4;
					break;
				case 3:
					item.type = 2;
					break;
				case 4:
					item.type = 3;
					break;
				default:
					break;
			}
			items.add(item);
		}
		return items;
	}
}
