/*
 * Maps home screen event JSON into ItemHomeEvent objects. parserHomeEvent handles a "list" array,
 * and parserEvent handles a single object. Both copy the same fourteen keys in the same way, so a
 * field added to one parser must also be added to the other, or the two results will differ. Every
 * key is read whatever "type" holds: url and content are both filled even though the field
 * comments say only one applies for a given type. endTime and insertTime stay as raw int values,
 * not scaled by 1000 as in ItemEntryAd.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHomeEvent {
    public String title;//标题",
    public String cover;//封面",
    public String desc;//描述",
    public String type;//url/h5/native",//不同的type传递不同的值
    public String url;//! type等于 url 或者 h5  url地址类型",
    public int contentType;//! 表示内容的id",
    public String content;// type等于 native   job：只为您服务/预订  ucar：享值用车  activity:圈子活动  clusterOrder:云拼单",
    public int endTime;//结束时间",
    public int insertTime;//插入时间",
    public String address;//"活动地址",
    public int hasIn;//是否参加过(null未登录,1报到,0未报到)",
    public int id;
    public int userCount;//参加人数",
    public int hidden;

    /**
     * Each array element yields exactly one event in the same order; nothing is filtered out,
     * hidden entries included. An empty "list" gives an empty result, while a missing "list" makes
     * JSONObject.getJSONArray throw JSONException.
     */
    public static List<ItemHomeEvent> parserHomeEvent(JSONObject jsobject) throws JSONException {
        List<ItemHomeEvent> items = new ArrayList<>();
        JSONArray jsar = jsobject.getJSONArray("list");
        for (int i = 0; i < jsar.length(); i++) {
            JSONObject itemObj = jsar.getJSONObject(i);
            ItemHomeEvent itemEnvent = new ItemHomeEvent();
            itemEnvent.title = JsonParserBase.getString(itemObj,"title");
            itemEnvent.cover = JsonParserBase.getString(itemObj, "cover");
            itemEnvent.desc = JsonParserBase.getString(itemObj, "desc");
            itemEnvent.type = JsonParserBase.getString(itemObj, "type");
            itemEnvent.url = JsonParserBase.getString(itemObj, "url");
            itemEnvent.contentType = JsonParserBase.getInt(itemObj, "contentType");
            itemEnvent.content = JsonParserBase.getString(itemObj, "content");
            itemEnvent.endTime = JsonParserBase.getInt(itemObj, "endTime");
            itemEnvent.insertTime = JsonParserBase.getInt(itemObj, "insertTime");
            itemEnvent.address = JsonParserBase.getString(itemObj, "address");
            itemEnvent.hasIn = JsonParserBase.getInt(itemObj, "hasIn");
            itemEnvent.id = JsonParserBase.getInt(itemObj, "id");
            itemEnvent.userCount = JsonParserBase.getInt(itemObj, "userCount");
            itemEnvent.hidden = JsonParserBase.getInt(itemObj, "hidden");
            items.add(itemEnvent);
        }
        return items;
    }


    /**
     * Same mapping as the loop body of parserHomeEvent, applied to one object that the caller has
     * already extracted. It declares the broad Exception type, so callers must catch Exception
     * rather than just JSONException.
     */
    public static ItemHomeEvent parserEvent(JSONObject jsobject) throws Exception {
        ItemHomeEvent itemEnvent = new ItemHomeEvent();
        itemEnvent.title = JsonParserBase.getString(jsobject,"title");
        itemEnvent.cover = JsonParserBase.getString(jsobject, "cover");
        itemEnvent.desc = JsonParserBase.getString(jsobject, "desc");
        itemEnvent.type = JsonParserBase.getString(jsobject, "type");
        itemEnvent.url = JsonParserBase.getString(jsobject, "url");
        itemEnvent.contentType = JsonParserBase.getInt(jsobject, "contentType");
        itemEnvent.content = JsonParserBase.getString(jsobject, "content");
        itemEnvent.endTime = JsonParserBase.getInt(jsobject, "endTime");
        itemEnvent.insertTime = JsonParserBase.getInt(jsobject, "insertTime");
        itemEnvent.address = JsonParserBase.getString(jsobject, "address");
        itemEnvent.hasIn = JsonParserBase.getInt(jsobject, "hasIn");
        itemEnvent.id = JsonParserBase.getInt(jsobject, "id");
        itemEnvent.userCount = JsonParserBase.getInt(jsobject, "userCount");
        itemEnvent.hidden = JsonParserBase.getInt(jsobject, "hidden");
        return itemEnvent;
    }


}
