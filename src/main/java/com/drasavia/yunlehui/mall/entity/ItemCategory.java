/*
 * Builds category entries with their sub-category lists from three JSON shapes. parserCategoryData
 * reads a "category" array with id, name, child, style and image keys and gives every entry the
 * store id passed in. The other two methods build a single entry from one object whose keys carry
 * a "category" prefix. They take the store id from an already parsed home-section item or service
 * item, and for services the id and name as well.
 */
package com.drasavia.yunlehui.mall.entity;

import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCategory extends JsonParserBase {
    public int storeId;//店铺id
    public int categoryId;//分类id
    public int showType;//样式
    public String categoryName;//分类名称
    public String image;//分类图片
    public List<ItemCategorySub> categorySubs;//分类的子分类列表

    public static List<ItemCategory> parserCategoryData(JSONObject dataObject, int storeId)
            throws JSONException {
        ItemCategory itemCategory;
        JSONObject categoryObject;
        List<ItemCategory> mItems = new ArrayList<>();
        //解析商品分类
        JSONArray categoryArray = getJSONArray(dataObject, "category");
        for (int i = 0; i < categoryArray.length(); i++) {
            itemCategory = new ItemCategory();
            categoryObject = categoryArray.getJSONObject(i);

            itemCategory.storeId = storeId;
            itemCategory.categoryId = getInt(categoryObject, "id");
            itemCategory.categoryName = getString(categoryObject, "name");
            // The "child" array goes straight to ItemCategorySub.parserList, so each sub entry
            // keeps its own pid as its parent id.
            itemCategory.categorySubs = ItemCategorySub.parserList(getJSONArray(categoryObject, "child"));
            itemCategory.showType = getInt(categoryObject, "style");
            itemCategory.image = getString(categoryObject, "image");
            mItems.add(itemCategory);
        }
        return mItems;
    }

    public static ItemCategory parserCategoryMallHomeSub(ItemMallHomeSub item, JSONObject object) throws JSONException {
        ItemCategory itemCategory = new ItemCategory();

        // item.store must already be set on the home-section item.
        itemCategory.storeId = item.store.id;
        itemCategory.categoryId = getInt(object, "categoryId");
        itemCategory.categoryName = getString(object, "name");
        itemCategory.categorySubs = ItemCategorySub.parserList(getJSONArray(object, "categoryChild"));
        itemCategory.showType = getInt(object, "categoryStyle");
        itemCategory.image = getString(object, "categoryImage");
        return itemCategory;
    }

    public static ItemCategory parserCategoryServe(ItemServe itemServe, JSONObject object) throws JSONException {
        ItemCategory itemCategory = new ItemCategory();

        // Id and name come from the service object, not from the JSON; only the sub list, style
        // and image are read from object.
        itemCategory.storeId = itemServe.storeId;
        itemCategory.categoryId = itemServe.storeCategoryId;
        itemCategory.categoryName = itemServe.name;
        itemCategory.categorySubs = ItemCategorySub.parserList(getJSONArray(object, "categoryChild"));
        itemCategory.showType = getInt(object, "categoryStyle");
        itemCategory.image = getString(object, "categoryImage");
        return itemCategory;
    }
}
