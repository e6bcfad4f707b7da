/*
 * Parses the circle grid shown on the home screen into plain objects. Every entry of "list" gets
 * the same ten fields. The class does not extend JsonParserBase, so it calls that class's static
 * helpers by their qualified names.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeCircleGrid {

    public String name;//圈子名称"
    public String logo;//圈子icon,
    public String slogan;//"圈子口号,
    public String desc;//"描述",
    public int id;//id,
    public int hasIn;//是否加入(null没有登录,1加入,0没有加入),
    public int userCount;//"圈子人数,比如“530人”",
    public int defaultCircle;//是否为默认圈子(1是0否)",
    public int hidden;// "是否隐藏1隐藏,0显示",
    public int insertTime;// "圈子创建时间,秒级时间戳"
    public static List<ItemHomeCircleGrid> parserHomeCircleGrids(JSONObject jsobject) throws JSONException {
        List<ItemHomeCircleGrid> items = new ArrayList<>();
        // JSONObject.getJSONArray throws JSONException when "list" is absent, which aborts the
        // whole parse rather than returning an empty list.
        JSONArray jsar = jsobject.getJSONArray("list");
        for (int i = 0; i < jsar.length(); i++) {
            JSONObject itemObj = jsar.getJSONObject(i);
            ItemHomeCircleGrid itemCir = new ItemHomeCircleGrid();
            itemCir.name = JsonParserBase.getString(itemObj, "name");
            itemCir.logo = JsonParserBase.getString(itemObj, "logo");
            itemCir.slogan = JsonParserBase.getString(itemObj, "slogan");
            itemCir.desc = JsonParserBase.getString(itemObj,"desc");
            itemCir.id = JsonParserBase.getInt(itemObj,"id");
            itemCir.hasIn = JsonParserBase.getInt(itemObj,"hasIn");
            itemCir.userCount = JsonParserBase.getInt(itemObj,"userCount");
            itemCir.defaultCircle = JsonParserBase.getInt(itemObj,"defaultCircle");
            itemCir.hidden = JsonParserBase.getInt(itemObj,"hidden");
            // Kept as the raw int from the response with no scaling, unlike the times in
            // ItemEntryAd and ItemGarden, which are multiplied by 1000.
            itemCir.insertTime = JsonParserBase.getInt(itemObj,"insertTime");
            items.add(itemCir);
        }
        return items;
    }

}
