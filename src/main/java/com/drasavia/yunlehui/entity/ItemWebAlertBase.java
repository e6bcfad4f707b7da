/*
 * Parses a JSON string into one ItemWebAlertBase holding type, page-close and result flags, a
 * resultJs string and a nested data object.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemWebAlertBase extends JsonParserBase {
	public String type;
	public int closePage;
	public int needResult;
	public String resultJs;
	public JSONObject data;

	/**
	 * Returns null instead of throwing when the source is not valid JSON or any getter raises
	 * JSONException, so callers must check for null.
	 */
	public static ItemWebAlertBase parse(String source) {
		ItemWebAlertBase item = null;
		try {
			JSONObject object = new JSONObject(source);
			item = new ItemWebAlertBase();
			item.type = getStringNoneNull(object, "type");
			item.closePage = getInt(object, "pageClose");
			item.needResult = getInt(object, "needResult");
			item.resultJs = getString(object, "resultJs");
			item.data = getJSONObject(object, "data");
		} catch (JSONException e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}
}
