/*
 * Describes one field of an order form and builds these fields from JSON arrays. parserOrderList
 * reads every attribute for a form to be filled in, while parserOrderedList reads only key, title,
 * type and value for a submitted form; both map the type string through parserType and skip
 * elements whose type is null. parserImages and parserOptions then decode a row's defaultValue as
 * JSON array text.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemOrderRow
 */
public class ItemOrderRow extends JsonParserBase implements Serializable {

    private static final long serialVersionUID = 34127201772761086L;

    /** 标题 : 服务电视列表 */
    public String title;

    /** 输入框提示 ：请输入手机长宽等描述 */
    public String hint;

    /** 类型 */
    public Type type;

    public enum Type {
        Text, // 普通文本
        TextArea, // 长文本
        Radio, // 单选
        Check, // 多选
        Image, // 单个图像
        Images, // 多个图像
    }

    public String key;

    public int required;

    public int validation;

    public String validationRegAndroid;

    public String defaultValue;

    public List<String> options;

    /**
     * Position of the element in the source JSON array, kept even when earlier elements were
     * skipped.
     */
    public int index;

    public static List<ItemOrderRow> parserOrderList(JSONArray array) throws JSONException {
        List<ItemOrderRow> mItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            ItemOrderRow item = new ItemOrderRow();

            item.key = getString(object, "key");
            item.title = getString(object, "title");
            String rowType = getString(object, "type");
            // Elements without a type are dropped, but i still advances, so indexes can have gaps:
            // if element 1 has no type, the kept rows carry index 0 and 2.
            if (rowType == null) {
                continue;
            }
            parserType(item, rowType);
            JSONArray optionArray = getJSONArray(object, "options");
            item.options = new ArrayList<>();
            for (int j = 0; j < optionArray.length(); j++) {
                item.options.add(optionArray.getString(j));
            }
            item.defaultValue = getString(object, "value");
            item.hint = getString(object, "placeholder");
            item.required = getInt(object, "required");
            item.validation = getInt(object, "isVerfiy");
            item.validationRegAndroid = getString(object, "validationRegAndroid");

            item.index = i;
            mItems.add(item);
        }

        return mItems;
    }

    /**
     * Lighter parse for submitted forms: options, hint, required and validation flags are not
     * read, and the result is an ArrayList so it can be stored directly in ItemOrdered.rows.
     */
    public static ArrayList<ItemOrderRow> parserOrderedList(JSONArray array) throws JSONException {
        ArrayList<ItemOrderRow> mItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            ItemOrderRow item = new ItemOrderRow();

            item.key = getString(object, "key");
            item.title = getString(object, "title");
            String rowType = getString(object, "type");
            if (rowType == null) {
                continue;
            }
            parserType(item, rowType);
            item.defaultValue = getString(object, "value");

            item.index = i;
            mItems.add(item);
        }

        return mItems;
    }

    /**
     * Maps the lower-case type names to Type; there is no default case, so an unrecognised name
     * such as "date" leaves row.type as it was, which is null for a new row.
     */
    private static void parserType(ItemOrderRow row, String type) {
        switch (type) {
            case "text":
                row.type = Type.Text;
                break;
            case "textarea":
                row.type = Type.TextArea;
                break;
            case "check":
                row.type = Type.Check;
                break;
            case "radio":
                row.type = Type.Radio;
                break;
            case "image":
                row.type = Type.Image;
                break;
            case "images":
                row.type = Type.Images;
                break;
        }

    }

    /**
     * defaultValue must hold JSON array text such as ["a.jpg","b.jpg"]; each element is returned
     * as a string, and text that is not an array throws JSONException.
     */
    public static List<String> parserImages(ItemOrderRow row) throws JSONException {
        JSONArray array = new JSONArray(row.defaultValue);
        List<String> images = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            images.add(array.getString(i));
        }

        return images;
    }

    public static String parserOptions(ItemOrderRow row) throws JSONException {
        JSONArray array = new JSONArray(row.defaultValue);
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            options.append(array.getString(i));
            // The separator goes only between elements, so ["red","blue","green"] yields "red,
            // blue, green" and an empty array yields an empty string.
            if (i < array.length() - 1) {
                options.append(", ");
            }
        }

        return options.toString();
    }
}
