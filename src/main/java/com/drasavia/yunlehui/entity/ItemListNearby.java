/*
 * Parses merchant data for nearby listings and the merchant detail view. Both the list and detail
 * entry points pass each merchant object through parserSingle. The detail parser then adds the
 * merchant's coupons, read by ItemNearbyCoupon.parserList from a sibling "newCoupons" array.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListNearby extends JsonParserBase {
	public String logo;
	public String blurLogo;
	public String name,phone,discountNumber,discountUnit;
	public String discountUrl,distance;
	public String category;
	public String address;
	public String desc,descUrl;
	public String locationUrl;
	public String link;
	public String descDetail;
	public int merchantId;
	public int id, insertTime;
	public double longitude,latitude;
	public boolean hasDerate;
	public String derateTitle,derateContent,derateUrl;
	
	/**
	 * Created empty, so a merchant without "labelArray", "images" or coupons gives empty lists
	 * rather than null.
	 */
	public List<String> labels = new ArrayList<>();
	public List<String> images = new ArrayList<>();
	public List<ItemNearbyCoupon> coupons = new ArrayList<>();
	
	/**
	 * Maps each entry of the "list" array through parserSingle in order; no coupons are read on
	 * this path.
	 */
	public static List<ItemListNearby> parserListNearby(JSONObject jo) throws Exception
	{
		List<ItemListNearby> items = new ArrayList<>();
		JSONArray arrays = jo.getJSONArray("list");
		for(int i=0;i<arrays.length();i++)
		{
			JSONObject object = arrays.getJSONObject(i);
			items.add(parserSingle(object));
		}
		return items;
	}
	
	/**
	 * The merchant fields sit under "merchant", and the coupons under "newCoupons" at the same
	 * level as it. The coupon list replaces the empty default.
	 */
	public static ItemListNearby parserDetail(JSONObject jo) throws JSONException
	{
		JSONObject object = getJSONObject(jo, "merchant");
		ItemListNearby item = parserSingle(object);
		item.coupons = ItemNearbyCoupon.parserList(getJSONArray(jo, "newCoupons"));
		return item;
	}
	
	/**
	 * Several fields take differently named keys: desc takes "explainUrl"'s sibling "desc",
	 * descUrl takes "explainUrl", descDetail "imgTextDesc", phone "contactWay" and category
	 * "nearbyCategoryName". id and insertTime are not read.
	 */
	public static ItemListNearby parserSingle(JSONObject object) throws JSONException
	{
		ItemListNearby item = new ItemListNearby();
		item.name = getString(object, "name");
		item.logo = getString(object, "logo");
		item.blurLogo = getString(object, "blurLogo");
		item.desc = getString(object, "desc");
		item.descUrl = getString(object, "explainUrl");
		item.descDetail = getString(object, "imgTextDesc");
		item.phone = getString(object, "contactWay");
		item.address = getString(object, "address");
		item.category = getString(object, "nearbyCategoryName");
		item.discountNumber = getString(object, "discountNumber");
		item.discountUnit = getString(object, "discountUnit");
		item.discountUrl = getString(object, "discountExplainUrl");
		item.distance = getString(object, "distance");
		item.merchantId = getInt(object, "merchantId");
		item.link = getString(object, "link");
		item.locationUrl = getString(object, "locationUrl");
		// Only a status of exactly 1 counts as a discount; any other value, for example 0 or 2,
		// gives false.
		item.hasDerate = getInt(object, "derateStatus")==1;
		// The three discount texts are read only when hasDerate is true; otherwise they stay null.
		if(item.hasDerate)
		{
			item.derateTitle = getString(object, "derateTitle");
			item.derateContent = getString(object, "derateContent");
			item.derateUrl = getString(object, "derateUrl");
		}
		if(object.has("labelArray"))
		{
			JSONArray labelArray = object.getJSONArray("labelArray");
			for(int j=0;j<labelArray.length();j++)
			{
				item.labels.add(labelArray.getString(j));
			}
		}
		if(object.has("images"))
		{
			JSONArray imageArray = object.getJSONArray("images");
			for(int j=0;j<imageArray.length();j++)
			{
				item.images.add(imageArray.getString(j));
			}
		}
		if(object.has("coordinate"))
		{
			// The coordinate's x is stored as longitude and y as latitude.
			item.longitude = getDouble(getJSONObject(object, "coordinate"), "x");
			item.latitude = getDouble(getJSONObject(object, "coordinate"), "y");
		}
		return item;
	}
}
