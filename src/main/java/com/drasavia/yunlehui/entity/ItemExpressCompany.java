/*
 * Parses the list of express companies and marks the one whose name matches the name stored in
 * shared preferences under "key_current_express_company_name". At most the matching names are
 * flagged; when nothing is stored, none are.
 */
package com.drasavia.yunlehui.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemExpressCompany extends JsonParserBase {
	public String expressCompanyName;
	public String expressCompanyValue;
	public boolean isSelectedExpressCompany;
	
	public static List<ItemExpressCompany> parserExpressCompany(JSONObject object) throws JSONException {
		JSONArray dataArray = getJSONArray(object, "list");
		// Read once before the loop, so every item is compared against the same stored name.
		String currentExpressCompanyName = SPUtils.getInstance().getString("key_current_express_company_name", "");
		List<ItemExpressCompany> items = new ArrayList<>();
		for (int i = 0; i < dataArray.length(); i++) {
			object = dataArray.getJSONObject(i);
			ItemExpressCompany item = new ItemExpressCompany();
			item.expressCompanyName = getString(object, "name");
			item.expressCompanyValue = getString(object, "value");
			// The empty check makes the flag false for all items while no name is stored, even one
			// whose name is itself empty.
			item.isSelectedExpressCompany = !TextUtils.isEmpty(currentExpressCompanyName) && item.expressCompanyName.equals(currentExpressCompanyName);
			items.add(item);
		}
		return items;
	}
}
