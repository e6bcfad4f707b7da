/*
 * Turns coupon JSON from the server into ItemListFavourable objects, using field readers inherited
 * from JsonParserBase. Four entry points cover a coupon list, a single coupon parsed from a raw
 * response string, the user's own coupons grouped as not-used, used and invalid, and a keychain
 * module that is either a link or a coupon. The same item field can come from different keys
 * depending on the entry point: for example, id comes from id in the list but from couponsId
 * elsewhere. Where detailedStatus is read, a positive value sets state 2 and anything else sets
 * state 1.
 */
package com.drasavia.yunlehui.tools.parser;

import com.drasavia.yunlehui.entity.ItemListFavourable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：优惠券解析类
 */
public class JsonParserFavourableList extends JsonParserBase {

	/**
	 * Reads obj.couponsData as an array; an empty array yields an empty list, and a missing key
	 * makes org.json throw JSONException.
	 */
	public static List<ItemListFavourable> parser(JSONObject obj) throws JSONException {
		JSONArray arrays = obj.getJSONArray("couponsData");
		List<ItemListFavourable> list = new ArrayList<>();
		JSONObject tempObj;
		for (int i = 0; i < arrays.length(); i++) {
			tempObj = arrays.getJSONObject(i);
			ItemListFavourable item = new ItemListFavourable();
			item.id = getInt(tempObj, "id");
			item.logo = getString(tempObj, "cover");
			item.money = getString(tempObj, "discount");
			item.type = getString(tempObj, "couponType");
			item.place = getString(tempObj, "title");
			item.count = getInt(tempObj, "count");
			item.content = getString(tempObj, "content");
			item.time = getLong(tempObj, "insertTime");
			item.detailedId = getInt(tempObj, "detailedId");
			item.url = getString(tempObj, "url");
            item.status = getInt(tempObj, "status");
            // A positive detailedStatus sets state 2 and overrides the parsed count with -1; zero
            // or negative gives state 1 and keeps the count.
            int detailedCount = getInt(tempObj, "detailedStatus");
            if (detailedCount>0){
                item.state = 2;
                item.count = -1;
            }
            else {
                item.state = 1;
            }
			list.add(item);
		}
		return list;
	}
	/**
	 * Parses the whole response text and reads data.couponsData as a single object, not the array
	 * that parser reads.
	 */
	public static ItemListFavourable parserFavourable(String dataStr) throws JSONException {
        JSONObject json = new JSONObject(dataStr);
        JSONObject tempObj = json.getJSONObject("data").getJSONObject("couponsData");
        ItemListFavourable item = new ItemListFavourable();
        item.logo = getString(tempObj, "cover");
        item.money = getString(tempObj, "discount");
        item.type = getString(tempObj, "couponType");
        item.place = getString(tempObj, "title");
        item.id = getInt(tempObj, "couponsId");
        item.count = getInt(tempObj, "count");
        item.content = getString(tempObj, "content");
        item.merchantId = getInt(tempObj, "merchantId");
        item.serviceId = getInt(tempObj, "merchantServiceId");
        item.detailedId = getInt(tempObj, "detailedId");
        item.status = getInt(tempObj, "status");
        item.url = getString(tempObj, "url");
        // time comes from claimtime here, while parser fills it from insertTime.
        item.time = getLong(tempObj, "claimtime");
        item.overDueTime = getLong(tempObj, "overdueTime");
        item.receivedCount = getInt(tempObj,"receivedCount");
        // Same state rule as parser, but count keeps its parsed value instead of being set to -1.
        item.state = getInt(tempObj,"detailedStatus") > 0 ? 2 : 1;
        return item;
    }
    /**
     * Builds one flat list: every notUsed item first, then used, then invalid, each group in
     * server order.
     */
    public static List<ItemListFavourable> parserMyFavourableList(JSONObject data) throws JSONException{
        JSONObject objectList = data.getJSONObject("list");
        // All three keys are read with getJSONArray before any loop, so a missing group throws
        // JSONException instead of being skipped.
        JSONArray arrayNotUsed = objectList.getJSONArray("notUsed");
        JSONArray arrayUsed = objectList.getJSONArray("used");
        JSONArray arrayInvalid = objectList.getJSONArray("invalid");
        List<ItemListFavourable> list = new ArrayList<>();
        if (arrayNotUsed !=null && arrayNotUsed.length()>0){
            JSONObject tempObj;
            for (int i = 0;i<arrayNotUsed.length();i++){
                tempObj = arrayNotUsed.getJSONObject(i);
                ItemListFavourable item = new ItemListFavourable();
                // The three loops read the same keys; serviceId comes from serviceId here, not
                // merchantServiceId, and neither state nor count is set.
                item.id = getInt(tempObj,"couponsId");
                item.merchantId = getInt(tempObj,"merchantId");
                item.serviceId = getInt(tempObj,"serviceId");
                item.logo = getString(tempObj,"cover");
                item.money = getString(tempObj,"discount");
                item.type = getString(tempObj,"couponType");
                item.place = getString(tempObj,"title");
                item.content=getString(tempObj,"content");
                item.time = getLong(tempObj,"claimtime");
                item.url = getString(tempObj,"url");
                item.detailedId =  getInt(tempObj,"detailedId");
                item.status = getInt(tempObj,"status");
                list.add(item);
            }
        }
        if (arrayUsed!= null && arrayUsed.length()>0){
            JSONObject tempObj ;
            for (int i =0;i<arrayUsed.length();i++){
                tempObj = arrayUsed.getJSONObject(i);
                ItemListFavourable  item = new ItemListFavourable();
                item.id = getInt(tempObj,"couponsId");
                item.merchantId = getInt(tempObj,"merchantId");
                item.serviceId = getInt(tempObj,"serviceId");
                item.logo = getString(tempObj,"cover");
                item.money  = getString(tempObj,"discount");
                item.type = getString(tempObj,"couponType");
                item.place = getString(tempObj,"title");
                item.content = getString(tempObj,"content");
                item.time = getLong(tempObj,"claimtime");
                item.url = getString(tempObj,"url");
                item.detailedId = getInt(tempObj,"detailedId");
                item.status = getInt(tempObj,"status");
                list.add(item);
            }
        }
        if (arrayInvalid!=null && arrayInvalid.length()>0){
            JSONObject tempObj;
            for (int i =0;i<arrayInvalid.length();i++){
                tempObj = arrayInvalid.getJSONObject(i);
                ItemListFavourable item = new ItemListFavourable();
                item.id = getInt(tempObj,"couponsId");
                item.merchantId = getInt(tempObj,"merchantId");
                item.serviceId = getInt(tempObj,"serviceId");
                item.logo  = getString(tempObj,"cover");
                item.money = getString(tempObj,"discount");
                item.type = getString(tempObj,"couponType");
                item.place = getString(tempObj,"title");
                item.content = getString(tempObj,"content");
                item.time = getLong(tempObj,"claimtime");
                item.url = getString(tempObj,"url");
                item.detailedId = getInt(tempObj,"detailedId");
                item.status = getInt(tempObj,"status");
                list.add(item);
            }
        }
        return list;
    }
    /**
     * Reads the module object; its type decides whether the item is a link (keyType 1) or a coupon
     * (keyType 0).
     */
    public static ItemListFavourable parserKeychainFavourable(JSONObject dataList ) throws JSONException{
        JSONObject dataObj = getJSONObject(dataList,"module");
        ItemListFavourable item = new ItemListFavourable();
        // Only the exact string LinkMODULE counts as a link; any other type, including case
        // variants, is parsed as a coupon.
        item.keyType = getStringNoneNull(dataObj,"type").equals("LinkMODULE") ? 1 : 0;
        if (item.keyType == 1){
            item.logo = getString(dataObj,"cover");
            item.place = getString(dataObj,"title");
            item.content = getString(dataObj,"content");
            JSONObject temp = getJSONObject(dataObj,"args");
            // For links, the target address comes from args.link, and no id or state is filled.
            item.url = getString(temp,"link");

        }
        else {
            item.type = getString(dataObj,"couponType");
            item.logo = getString(dataObj,"cover");
            item.money  = getString(dataObj,"discount");
            item.place = getString(dataObj,"title");
            item.count = getInt(dataObj,"count");
            item.content = getString(dataObj,"content");
            int detailedCount = getInt(dataObj,"detailedStatus");
            // Same state rule as parser: a positive detailedStatus gives state 2 and count -1.
            if (detailedCount>0){
                item.state = 2;
                item.count = -1;
            }
            else{
                item.state = 1;
            }
            // Coupon identifiers come from the nested args object, not from the module itself.
            JSONObject temp = getJSONObject(dataObj,"args");
            item.id = getInt(temp,"couponsId");
            item.detailedId = getInt(temp,"detailedId");
            item.merchantId = getInt(temp,"merchantId");
            item.serviceId = getInt(temp,"merchantServiceId");

        }
        return  item;
    }

}
