/*
 * Parses the older field format, in which numeric attributes arrive as strings and are converted
 * with Integer.parseInt. Each array element becomes one ItemOrderRowOld with a numeric type code,
 * raw option text in optionValue and an index equal to its array position.
 */
package com.drasavia.yunlehui.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ItemOrderRowOld
 */
public class ItemOrderRowOld extends JsonParserBase implements Serializable {

    private static final long serialVersionUID = 34127201772761086L;

    /** 标题 : 服务电视列表 */
    public String title;

    /** 输入框提示 ：请输入手机长宽等描述 */
    public String hint;

    /** 类型 0:文字；1:下拉选择；2:多选 ；3:一张图片；4:多张图片； */
    public int type;

    public int inputType;

    // 0：不验证 1：邮箱 2：电话 3：身份证号码 4：纯数字
    public int validationType;

    /**
     * Read from "validation"; the kind of check is held separately in validationType.
     */
    public int validation;

    /** 缺省0: 非必填; 1: 必填 */
    public int required;

    public String defaultValue;

    /** 上传图片个数 :3 */
    public int uploadMore;

    /** 选择项 */
    public String optionValue;

    public int id;

    public String validationRegAndroid;

    public int index;

    public static List<ItemOrderRowOld> parser(JSONArray array) throws JSONException {
        List<ItemOrderRowOld> mItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            ItemOrderRowOld item = new ItemOrderRowOld();

            // itemId is optional: when its string is null or empty, id stays 0 and no parse is
            // attempted.
            if (!TextUtils.isEmpty(getString(object, "itemId"))) {
                item.id = Integer.parseInt(getString(object, "itemId"));
            }
            item.title = getString(object, "field");
            // Unlike itemId, these fields are parsed with no emptiness check, so a null or
            // non-numeric value throws NumberFormatException, which is unchecked and not covered
            // by the declared throws JSONException.
            item.type = Integer.parseInt(getString(object, "fieldType"));
            item.inputType = Integer.parseInt(getString(object, "inputType"));
            item.optionValue = getString(object, "optionValue");
            item.required = Integer.parseInt(getString(object, "required"));
            item.validation = Integer.parseInt(getString(object, "validation"));
            item.validationType = Integer.parseInt(getString(object, "validationType"));
            item.defaultValue = getString(object, "defaultValue");
            item.hint = getString(object, "promptText");
            item.validationRegAndroid = getString(object, "validationRegAndroid");
            item.uploadMore = Integer.parseInt(getString(object, "uploadMore"));
            item.index = i;
            mItems.add(item);
        }

        return mItems;
    }
}
