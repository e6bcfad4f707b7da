package com.drasavia.yunlehui.tools.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 解析基类：按键取值，对象为空或没有该键时返回默认值，不抛异常
 */
public class JsonParserBase implements Serializable {

    public static String getString(JSONObject object, String key) {
        // A missing key gives "", but a JSON null gives "null"; use getStringNoneNull when that
        // matters.
        return object == null ? "" : object.optString(key);
    }

    /**
     * 值为 null 时返回空字符串
     */
    public static String getStringNoneNull(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key);
    }

    public static int getInt(JSONObject object, String key) {
        return object == null ? 0 : object.optInt(key);
    }

    public static long getLong(JSONObject object, String key) {
        return object == null ? 0 : object.optLong(key);
    }

    public static double getDouble(JSONObject object, String key) {
        // The default is 0 instead of optDouble's NaN, so missing values can be used in arithmetic
        // directly.
        return object == null ? 0 : object.optDouble(key, 0);
    }

    /**
     * 没有该键时返回空对象，调用处直接读取
     */
    public static JSONObject getJSONObject(JSONObject object, String key) {
        JSONObject value = object == null ? null : object.optJSONObject(key);
        // A new empty object is returned, so writes to it do not reach the parent.
        return value == null ? new JSONObject() : value;
    }

    /**
     * 没有该键时返回空数组，调用处直接遍历
     */
    public static JSONArray getJSONArray(JSONObject object, String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
}
