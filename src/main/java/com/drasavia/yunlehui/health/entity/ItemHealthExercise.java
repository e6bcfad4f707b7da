/*
 * Parses exercise samples into a flat list, one ItemHealthExercise per element of the response's
 * "list" array, with no day grouping. Both parsers read the same fields, scale insertTime to
 * milliseconds and derive time from it. They differ only in how stepsNormal is set.
 */
package com.drasavia.yunlehui.health.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHealthExercise extends JsonParserBase {
    public String date, time;
    // 当前此项数据状态是否正常 stepsNormal = status ==0
    public boolean stepsNormal;
    /**
     * Holds the server value multiplied by 1000, the scale that TimeUtils.formatDate is given
     * here.
     */
    public long insertTime;
    public int steps, distance, calorie, heartRate;

    /**
     * 解析 现在运动data数据
     *
     * @param data 最后一层 jsonobject
     * @return 运动列表
     * @throws JSONException
     */
    public static List<ItemHealthExercise> parserStepsList(JSONObject data) throws JSONException {
        List<ItemHealthExercise> list = new ArrayList<>();
        JSONArray jsonArr = getJSONArray(data, "list");
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonItem1 = jsonArr.getJSONObject(i);
            ItemHealthExercise item = new ItemHealthExercise();
            item.insertTime = getLong(jsonItem1, "insertTime") * 1000;
            item.steps = getInt(jsonItem1, "step");
            item.distance = getInt(jsonItem1, "distance");
            // The calorie value comes from the response key "kll".
            item.calorie = getInt(jsonItem1, "kll");
            item.heartRate = getInt(jsonItem1, "heartRate");
            // Only a status of exactly 0 counts as normal; 1 or any other value gives false.
            item.stepsNormal = getInt(jsonItem1, "status") == 0;
            item.date = getString(jsonItem1, "date");
            // The time of day is derived from insertTime rather than read from the response, so it
            // depends on the scaling above having run first.
            item.time = TimeUtils.formatDate(item.insertTime, "HH:mm");
            list.add(item);
        }
        return list;
    }

    /**
     * 解析 心率 list数据
     *
     * @param data 最后一层 jsonobject
     * @return 心率列表
     * @throws JSONException
     */
    public static List<ItemHealthExercise> parserHRList(JSONObject data) throws JSONException {
        List<ItemHealthExercise> list = new ArrayList<>();
        JSONArray jsonArr = getJSONArray(data, "list");
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonItem1 = jsonArr.getJSONObject(i);
            ItemHealthExercise item = new ItemHealthExercise();
            item.insertTime = getLong(jsonItem1, "insertTime") * 1000;
            item.steps = getInt(jsonItem1, "step");
            item.distance = getInt(jsonItem1, "distance");
            item.calorie = getInt(jsonItem1, "kll");
            item.heartRate = getInt(jsonItem1, "heartRate");
            // Status is not read here, so every heart-rate sample is marked normal regardless of
            // the response.
            item.stepsNormal = true;
            item.date = getString(jsonItem1, "date");
            item.time = TimeUtils.formatDate(item.insertTime, "HH:mm");
            list.add(item);
        }
        return list;
    }
}
