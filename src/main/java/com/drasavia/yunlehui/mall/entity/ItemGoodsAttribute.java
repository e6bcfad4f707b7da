/*
 * Describes one purchasable variant of a goods item, with its own stock, sales count, sale price
 * and original price, filled from a single JSON object.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGoodsAttribute extends JsonParserBase {

    public int id;

    public String name;

    public String image;

    public int stock;

    public int salesVolume;

    public double price;

    public double originalPrice;

    /**
     * Maps "attributeId" to id, "attribute" to name, "saleNum" to salesVolume, "salePrice" to
     * price and "disablePrice" to originalPrice. ItemGoodsDetail calls this for each element of
     * its "attribute" array.
     */
    public static ItemGoodsAttribute parserSingle(JSONObject object) throws JSONException {
        ItemGoodsAttribute item = new ItemGoodsAttribute();
        item.id = getInt(object, "attributeId");
        item.name = getString(object, "attribute");
        item.image = getString(object, "image");
        item.stock = getInt(object, "stock");
        item.salesVolume = getInt(object, "saleNum");
        item.price = getDouble(object, "salePrice");
        item.originalPrice = getDouble(object, "disablePrice");
        return item;
    }
}
