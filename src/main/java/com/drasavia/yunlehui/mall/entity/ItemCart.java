/*
 * Holds one shopping cart line parsed from JSON and keeps a per-store total quantity in shared
 * preferences. parserList builds the lines and maps the numeric goods status onto the Status enum.
 * It then stores the summed quantity under a key built from the given storeId, which
 * getCartGoodsCount(int) later reads back.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCart extends JsonParserBase {
    public int cartId;
    public int storeId;
    public int goodsId;
    public int attributeId;
    public String attributeName;
    public int allowMaxNum;
    public int goodsCount;
    public String goodsImage;
    public String goodsName;
    public String storeName;
    public double goodsPrice;
    public Status status;
    /**
     * New lines start selected.
     */
    public boolean isChecked = true;

    public static List<ItemCart> parserList(JSONObject data, int storeId) throws JSONException {
        JSONArray array = getJSONArray(data, "list");
        List<ItemCart> items = new ArrayList<>();
        JSONObject object;
        ItemCart item;
        for (int i = 0; i < array.length(); i++) {
            object = array.getJSONObject(i);
            item = new ItemCart();
            item.cartId = getInt(object, "cartId");
            item.storeId = getInt(object, "storeId");
            item.goodsId = getInt(object, "goodsId");
            item.attributeId = getInt(object, "attributeId");
            item.attributeName = getString(object, "attributeName");
            item.goodsCount = getInt(object, "goodsNum");
            item.goodsImage = getString(object, "goodsImage");
            item.goodsName = getString(object, "goodsName");
            item.goodsPrice = getDouble(object, "goodsPrice");
            item.allowMaxNum = getInt(object, "allowMaxNum");
            item.storeName = getString(object, "storeName");
            // 10 maps to Illegal, 0 to Unavailable, and any other value, such as 1, to Normal.
            int status = getInt(object, "goodsStatus");
            if (status == 10) {
                item.status = Status.Illegal;
            } else if (status == 0) {
                item.status = Status.Unavailable;
            } else {
                item.status = Status.Normal;
            }
            items.add(item);
        }
        // The key uses the storeId argument, not each line's storeId; an empty list stores 0.
        saveCartGoodsCount(storeId, getCartGoodsCount(items));
        return items;
    }

    /**
     * A store id is appended to form the key, so store 7 uses "sp_key_cart_goods_number7".
     */
    private static final String SP_KEY_CART_GOODS_NUMBER = "sp_key_cart_goods_number";

    /**
     * Sums quantities, not lines: lines holding 2 and 3 items give 5.
     */
    public static int getCartGoodsCount(List<ItemCart> items) {
        int count = 0;
        for (ItemCart item : items)
            count += item.goodsCount;
        return count;
    }

    public static void saveCartGoodsCount(int storeId, int goodsCount) {
        SPUtils.getInstance().putInt(SP_KEY_CART_GOODS_NUMBER + storeId, goodsCount);
    }

    /**
     * Returns 0 if nothing was saved for that store.
     */
    public static int getCartGoodsCount(int storeId) {
        return SPUtils.getInstance().getInt(SP_KEY_CART_GOODS_NUMBER + storeId, 0);
    }

    public enum Status {
        Normal,
        Unavailable,
        Illegal,
    }
}
