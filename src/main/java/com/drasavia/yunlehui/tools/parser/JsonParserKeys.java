/*
 * Turns server JSON responses into lists of key-chain and key-application entities. Both methods
 * read the status code "cn" first; any nonzero value aborts with a JSONException carrying the
 * response's "message", otherwise each object in data.list becomes one entity, with field reads
 * going through the inherited getInt and getString helpers.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemKey;
import com.drasavia.yunlehui.entity.ItemKeyApply;
import com.drasavia.yunlehui.entity.ItemKeyChain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserKeys extends JsonParserBase{
	public static List<ItemKeyChain> parserKeyChains(String jsonData) throws Exception{
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");

		List<ItemKeyChain> items = new ArrayList<ItemKeyChain>();

		JSONArray array = data.getJSONArray("list");
		for(int i=0;i<array.length();i++){
			JSONObject obj = array.getJSONObject(i);
			ItemKeyChain item = new ItemKeyChain();
			item.chainId = getInt(obj,"keyChainsId");
			item.name = getString(obj,"name");
			item.phone = getString(obj,"phone");
			item.insertTime = getInt(obj,"insertTime");
			item.dueDate = getInt(obj,"dueDate");
			item.superUserId = getInt(obj,"panelUserId");
			item.type = getInt(obj,"type");
			item.applyTime = getInt(obj,"applyTime");
			item.status = getInt(obj,"status");

			// Each key chain carries its own nested keyArray; the JSON "key" and "value" entries
			// land in mac and secret, and getJSONArray throws if keyArray is absent.
			JSONArray keys = obj.getJSONArray("keyArray");
			for(int j=0;j<keys.length();j++){
				JSONObject key = keys.getJSONObject(j);
				ItemKey itemKey = new ItemKey();
				itemKey.name = getString(key,"name");
				itemKey.mac = getString(key,"key");
				itemKey.secret = getString(key,"value");
				item.keys.add(itemKey);
			}

			items.add(item);
		}

		return items;
	}

	public static List<ItemKeyApply> parserKeyApplys(String jsonData) throws JSONException{
		JSONObject json = new JSONObject(jsonData);
		int cn = json.getInt("cn");

		if(cn != 0){
			throw new JSONException(json.getString("message"));
		}

		JSONObject data = json.getJSONObject("data");

		List<ItemKeyApply> items = new ArrayList<ItemKeyApply>();

		JSONArray array = data.getJSONArray("list");
		for(int i=0;i<array.length();i++){
			JSONObject obj = array.getJSONObject(i);
			ItemKeyApply item = new ItemKeyApply();
			item.id = getInt(obj,"id");
			item.name = getString(obj,"name");
			// The numeric status is used as an ordinal index into ApplyStatus, so 0 maps to the
			// first constant; a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			item.status = ItemKeyApply.ApplyStatus.values()[getInt(obj,"status")];

			items.add(item);
		}

		return items;
	}
}
