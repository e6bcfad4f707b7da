/*
 * Turns the "list" array of a JSON response into ItemHealthPerson records, each holding profile
 * fields and its latest blood-pressure and blood-sugar readings. Each record then gets a Health or
 * SubHealth status from static range checks. Each check returns 0 for normal, 1 for high and 2 for
 * low, and treats a reading of 0 as normal.
 */
package com.drasavia.yunlehui.health.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHealthPerson extends JsonParserBase {

    public int id;
    public int userId;
    public String name = "", avatar = "";
    public int sex;
    public long dateOfBirth;
    public int height, weight;
    public long bloodPressureTime;
    public int sbp, dbp, heartRate;

    public long bloodSugarTime;
    public double bloodSugar;
    /**
     * Health is the default; parserList overwrites it for every parsed item.
     */
    public Status status = Status.Health;

    /**
     * 当前家庭成员健康状态
     */
    public enum Status {
        // 健康、亚健康
        Health, SubHealth
    }

    /**
     * 解析 家庭成员列表
     *
     * @param data json object 最后一层。含 "list" 的一层
     * @return 家庭成员列表
     * @throws JSONException 异常
     */
    public static List<ItemHealthPerson> parserList(JSONObject data) throws JSONException {
        JSONArray jsonArr = getJSONArray(data, "list");
        List<ItemHealthPerson> list = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonItem = jsonArr.getJSONObject(i);
            ItemHealthPerson item = new ItemHealthPerson();
            item.id = getInt(jsonItem, "id");
            item.userId = getInt(jsonItem, "userId");
            item.name = getStringNoneNull(jsonItem, "realname");
            item.avatar = getString(jsonItem, "avatar");
            item.sex = getInt(jsonItem, "sex");
            // The raw value is multiplied by 1000, so 1500000000 becomes 1500000000000; the same
            // scaling is applied to both reading times.
            item.dateOfBirth = getLong(jsonItem, "dateOfBirth") * 1000;
            item.height = getInt(jsonItem, "stature");
            item.weight = getInt(jsonItem, "weight");

            JSONObject bloodPressureObject = getJSONObject(jsonItem, "bloodPressure");
            item.bloodPressureTime = getLong(bloodPressureObject, "insertTime") * 1000;
            // The "args" object is looked up again for each of sbp, dbp and heartRate rather than
            // held in a local.
            item.sbp = getInt(getJSONObject(bloodPressureObject, "args"), "sbp");
            item.dbp = getInt(getJSONObject(bloodPressureObject, "args"), "dbp");
            item.heartRate = getInt(getJSONObject(bloodPressureObject, "args"), "heartRate");

            JSONObject bloodSugarObject = getJSONObject(jsonItem, "bloodSugar");
            item.bloodSugarTime = getLong(bloodSugarObject, "insertTime") * 1000;
            item.bloodSugar = getDouble(getJSONObject(bloodSugarObject, "args"), "bloodSugar");
            // Must run after every reading field is set, because isHealth reads sbp, dbp,
            // bloodSugar and heartRate from the item.
            item.status = isHealth(item) ? Status.Health : Status.SubHealth;
            list.add(item);
        }
        return list;
    }


    /**
     * 计算当前成员的身体是否健康
     *
     * @param item 当前bean
     * @return boolean
     */
    public static boolean isHealth(ItemHealthPerson item) {
        // A null item counts as healthy; otherwise blood pressure, blood sugar and heart rate must
        // all return 0, so any single 1 or 2 gives SubHealth.
        return item == null || (isBPNormal(item.sbp, item.dbp) == 0 && isBSNormal(item.bloodSugar) == 0 && isHRNormal(item.heartRate) == 0);
    }

    /**
     * 计算收缩压是否正常
     *
     * @param sbp 收缩压
     * @return 0：正常；1：偏高；2：偏低
     */
    public static int isSBPNormal(int sbp) {
        int status = 0;
        // A reading of 0 returns 0 (normal) rather than 2 (low).
        if (sbp != 0) {
            if (sbp > 139) {
                status = 1;
            } else if (sbp < 90) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * 计算舒张压是否正常
     *
     * @param dbp 舒张压
     * @return 0：正常；1：偏高；2：偏低
     */
    public static int isDBPNormal(int dbp) {
        int status = 0;
        if (dbp != 0) {
            // The bounds are exclusive: 89 is normal, 90 is high, 60 is normal and 59 is low.
            if (dbp > 89) {
                status = 1;
            } else if (dbp < 60) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * 计算血压是否正常
     *
     * @param sbp 收缩压
     * @param dbp 舒张压
     * @return 0：正常；1：偏高；2：偏低
     */
    public static int isBPNormal(int sbp, int dbp) {
        int status = 0;
        // The product is non-zero only when both values are non-zero, so a missing sbp or dbp
        // yields 0.
        if (sbp * dbp != 0) {
            // High is checked before low, so sbp 150 with dbp 50 returns 1, not 2.
            if (sbp > 139 || dbp > 89) {
                status = 1;
            } else if (sbp < 90 || dbp < 60) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * 计算血糖是否正常
     * 正常范围 3.1-6.1
     *
     * @param bloodSugar 血糖
     * @return 0：正常；1：偏高；2：偏低
     */
    public static int isBSNormal(double bloodSugar) {
        int status = 0;
        if (bloodSugar != 0) {
            // The comparisons are strict, so 6.1 and 3.1 both count as normal while 6.2 returns 1.
            if (bloodSugar > 6.1) {
                status = 1;
            } else if (bloodSugar < 3.1) {
                status = 2;
            }
        }
        return status;
    }

    /**
     * 计算心率是否正常
     * 正常心率为: 60—100次/分钟
     *
     * @param heartRate 心率
     * @return 0：正常；1：偏高；2：偏低
     */
    public static int isHRNormal(int heartRate) {
        int status = 0;
        if (heartRate != 0) {
            // 100 counts as normal, 101 returns 1 and 59 returns 2.
            if (heartRate > 100) {
                status = 1;
            } else if (heartRate < 60) {
                status = 2;
            }
        }
        return status;
    }
}
