/*
 * Turns a server response into flat lists of health readings. Both static parsers walk the same
 * two-level shape: an outer "list" of day groups, each with a "date" and its own inner "list" of
 * readings. They emit one ItemHealthData per inner reading, and each item carries its group's
 * date. The blood-pressure parser fills sbp, dbp, heartRate and status. The blood-sugar parser
 * fills bloodSugar, status and period, so the other kind's fields keep their Java defaults of 0 or
 * null.
 */
package com.drasavia.yunlehui.health.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHealthData extends JsonParserBase {

    /**
     * 测量时段，仅血糖记录解析此字段（measureTime）
     */
    public String period;
    /**
     * date is copied from the enclosing day group, while time is read from the individual reading.
     */
    public String date, time;
    public int status;

    /**
     * Set only by the blood-pressure parser; blood-sugar items leave all three at 0.
     */
    public int sbp, dbp, heartRate;

    /**
     * Set only by the blood-sugar parser; blood-pressure items leave it at 0.0.
     */
    public double bloodSugar;


    /**
     * 解析 高血压 list数据
     *
     * @param data 最后一层 jsonobject
     * @return 高血压列表
     * @throws JSONException
     */
    public static List<ItemHealthData> parserBloodPressureList(JSONObject data) throws JSONException {
        List<ItemHealthData> list = new ArrayList<>();
        JSONArray jsonArr = getJSONArray(data, "list");
        // Read once per outer group so every reading in that group shares it: a group with three
        // readings yields three items with the same date.
        String date;
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonItem1 = jsonArr.getJSONObject(i);
            date = getString(jsonItem1, "date");
            JSONArray jsonArr1 = getJSONArray(jsonItem1, "list");
            for (int j = 0; j < jsonArr1.length(); j++) {
                ItemHealthData item = new ItemHealthData();
                JSONObject jsonItem2 = jsonArr1.getJSONObject(j);
                item.date = date;
                item.time = getString(jsonItem2, "time");
                item.sbp = getInt(jsonItem2, "sbp");
                item.dbp = getInt(jsonItem2, "dbp");
                item.heartRate = getInt(jsonItem2, "heartRate");
                item.status = getInt(jsonItem2, "status");
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 解析 血糖 list数据
     *
     * @param data 最后一层 jsonobject
     * @return 血糖列表
     * @throws JSONException
     */
    public static List<ItemHealthData> parserBloodSugarList(JSONObject data) throws JSONException {
        List<ItemHealthData> list = new ArrayList<>();
        JSONArray jsonArr = getJSONArray(data, "list");
        String date;
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonItem1 = jsonArr.getJSONObject(i);
            date = getString(jsonItem1, "date");
            JSONArray jsonArr1 = getJSONArray(jsonItem1, "list");
            for (int j = 0; j < jsonArr1.length(); j++) {
                ItemHealthData item = new ItemHealthData();
                JSONObject jsonItem2 = jsonArr1.getJSONObject(j);
                item.date = date;
                item.time = getString(jsonItem2, "time");
                item.bloodSugar = getDouble(jsonItem2, "bloodSugar");
                item.status = getInt(jsonItem2, "status");
                // Read with the none-null getter, unlike the other string fields in this class, so
                // period is the only field filled from "measureTime".
                item.period = getStringNoneNull(jsonItem2, "measureTime");
                list.add(item);
            }
        }
        return list;
    }
}
