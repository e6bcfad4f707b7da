/*
 * Parses key chains from "list". Each chain carries its own nested "keyArray" of ItemKey entries.
 * Several JSON names differ from the field names: "keyChainsId" to chainId, "panelUserId" to
 * superUserId, and "key", "key2" and "value" to mac, mac2 and secret.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemKeyChain {
	public int chainId;
	public String name;
	public int superUserId;
	public int type;
	public int insertTime;
	public int dueDate;
	public String phone;
	public int applyTime;
	public int status; // status (状态(1钥匙链审核中,2报修中,3有密码,4已平台解绑,5已临时删除)
	
	/**
	 * Created with each chain so the parser can append keys directly; a chain with an empty
	 * keyArray keeps an empty list, not null.
	 */
	public List<ItemKey> keys = new ArrayList<>();
	
	public static List<ItemKeyChain> parserKeyChains(JSONObject object) throws JSONException {
		JSONArray dataArray = object.getJSONArray("list");
		List<ItemKeyChain> keyChains = new ArrayList<>();
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject dataObject = dataArray.getJSONObject(i);
			ItemKeyChain item = new ItemKeyChain();
			item.chainId = JsonParserBase.getInt(dataObject, "keyChainsId");
			item.name = JsonParserBase.getString(dataObject, "name");
			item.phone = JsonParserBase.getString(dataObject, "phone");
			item.insertTime = JsonParserBase.getInt(dataObject, "insertTime");
			item.dueDate = JsonParserBase.getInt(dataObject, "dueDate");
			item.superUserId = JsonParserBase.getInt(dataObject, "panelUserId");
			item.type = JsonParserBase.getInt(dataObject, "type");
			item.applyTime = JsonParserBase.getInt(dataObject, "applyTime");
			item.status = JsonParserBase.getInt(dataObject, "status");
			// Read with JSONObject's own getter, so one chain lacking "keyArray" throws
			// JSONException and no chains are returned.
			JSONArray keysArray = dataObject.getJSONArray("keyArray");
			for (int j = 0; j < keysArray.length(); j++) {
				JSONObject keyObject = keysArray.getJSONObject(j);
				ItemKey key = new ItemKey();
				key.name = JsonParserBase.getString(keyObject, "name");
				key.mac = JsonParserBase.getString(keyObject, "key");
				key.mac2 = JsonParserBase.getString(keyObject, "key2");
				key.secret = JsonParserBase.getString(keyObject, "value");
				item.keys.add(key);
			}
			keyChains.add(item);
		}
		return keyChains;
    }
}
