/*
 * Models a submitted service order and builds it from the order list reply. parserOrderedList
 * feeds each "list" element to parserItem, which reads the form details, scales the timestamps,
 * maps the numeric status to Status, parses the field rows through ItemOrderRow.parserOrderedList
 * and the assigned staff through ItemOrderStaff, and fills user only when present.
 * calculateImageToItem later walks those rows to collect image entries.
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

public class ItemOrdered extends JsonParserBase implements Serializable {

    // 已提交 committed, 已确定 confirmed , 已完成 finished
    public enum Status {
        committed, confirmed, finished
    }
    
    public int id;

    public String name;

    /** 服务 icon */
    public String icon;

    /** 提交时间 */
    public long commitTime;

    /** 确定时间 */
    public long confirmTime;

    /** 完成时间 */
    public long finishTime;

    /** 评价时间 */
    public long commentTime;

    public Status status;

    public ArrayList<ItemOrderRow> rows;

    public ItemOrderStaff staff;

    /** 登陆用户 */
    public ItemUser user;

    public boolean isConfirming;

    /** 是否已读 */
    public boolean isNew;

    /**
     * @Description 服务列表
     */
    public static List<ItemOrdered> parserOrderedList(JSONObject object) throws JSONException {
        JSONArray array = getJSONArray(object, "list");
        List<ItemOrdered> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ItemOrdered item = parserItem(array.getJSONObject(i));
            items.add(item);
        }
        return items;
    }

    public static ItemOrdered parserItem(JSONObject object) throws JSONException {
        ItemOrdered item = new ItemOrdered();
        item.id = getInt(object, "formRecordId");
        item.name = getString(object, "formName");
        item.icon = getString(object, "formIcon");
        // Each timestamp is multiplied by 1000, so a value of 1600 becomes 1600000; confirm,
        // finish and comment times come from the nested "orderData" object, looked up again for
        // each field.
        item.commitTime = getLong(object, "insertTime") * 1000;
        item.confirmTime = getLong(getJSONObject(object, "orderData"), "orderTime") * 1000;
        item.finishTime = getLong(getJSONObject(object, "orderData"), "completionTime") * 1000;
        item.commentTime = getLong(getJSONObject(object, "orderData"), "commentTime") * 1000;
        // isNew is true exactly when isRead equals 1.
        item.isNew = getInt(object, "isRead") == 1;
        item.rows = ItemOrderRow.parserOrderedList(getJSONArray(object, "fields"));
        // committed, confirmed, finished
        int status = getInt(object, "status");
        // Codes 0, 1 and 2 map to committed, confirmed and finished; any other code, such as 5,
        // falls back to committed.
        switch (status) {
            case 0:
                item.status = Status.committed;
                break;
            case 1:
                item.status = Status.confirmed;
                break;
            case 2:
                item.status = Status.finished;
                break;
            default:
                item.status = Status.committed;
                break;
        }
        item.staff = ItemOrderStaff.parserStaff(getJSONObject(getJSONObject(object, "orderData"), "staff"));

        // user stays null unless the key exists, so readers must check it before use.
        if (object.has("user")) {
            item.user = new ItemUser();
            JSONObject userObject = getJSONObject(object, "user");
            item.user.realName = getString(userObject, "realname");
            item.user.phone = getString(userObject, "phone");
            item.user.address = getString(userObject, "address");
        }

        return item;
    }

    /**
     * Collects image entries from Image and Images rows in row order, stopping once maxSize
     * entries are gathered; with maxSize 3 and rows holding 2 and 4 images, two come from the
     * first row and one from the second.
     */
    public static List<String> calculateImageToItem(ItemOrdered item, int maxSize) {
        List<String> images = new ArrayList<>();
        for (ItemOrderRow row : item.rows) { // 拼接图片
            if (row.type == ItemOrderRow.Type.Image || row.type == ItemOrderRow.Type.Images) { // 图像类型
                try {
                    if (!TextUtils.isEmpty(row.defaultValue)) { // 图像不为空
                        JSONArray array = new JSONArray(row.defaultValue);
                        for (int i = 0; i < array.length(); i++) {
                            images.add(array.getString(i));
                            // This break leaves only the inner loop, so the check below is needed
                            // to stop scanning later rows. With maxSize 0 or less the size never
                            // matches after an add, and every image is returned.
                            if (images.size() == maxSize) {
                                break;
                            }
                        }

                        if (images.size() == maxSize) { // 达到最大个数，不再获取
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return images;
    }

}
