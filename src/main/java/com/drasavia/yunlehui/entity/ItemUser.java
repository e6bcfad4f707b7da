/*
 * Holds the signed-in user's profile and builds it from a server JSON object. Several fields come
 * from keys with other names: nickname, communityId, communityName, ownerRealName and idCard. The
 * menu is kept as raw JSON array text.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户
 */
public class ItemUser extends JsonParserBase {

    /**
     * Server user id, from "id".
     */
    public int id;

    /** 昵称 */
    public String name;

    /** 真实姓名 */
    public String realName;

    public String fullName;

    /** 业主姓名 */
    public String ownerName;

    public String avatar;

    public String phone;

    /** 1：男，0：女 */
    public int gender;

    /** 当前小区 */
    public int gardenId;

    public String gardenName;

    public String address;

    /**
     * Session value copied from the server's "sess" key.
     */
    public String sess;

    /**
     * Role code taken as-is from the server.
     */
    public int role;

    /** 0：不是商家 */
    public int isBoss;

    /** 是否有会员卡 */
    public boolean hasCard;

    /** "我的"页面菜单（JSON数组文本） */
    public String mineMenu = "[]";

    /** md5后的密码 */
    public String password;

    public String idNumber;

    /**
     * Whole-number amount taken as-is from the server's "money" key.
     */
    public int money;

    /** 金币 */
    public int gold;

    public static ItemUser parserUser(JSONObject object) {
        ItemUser user = new ItemUser();
        user.id = getInt(object, "id");
        user.name = getString(object, "nickname");
        // realName and fullName are both read from the same "fullName" key, so they always hold
        // the same value after parsing.
        user.realName = getString(object, "fullName");
        user.fullName = getString(object, "fullName");
        user.ownerName = getString(object, "ownerRealName");
        user.avatar = getString(object, "avatar");
        user.phone = getString(object, "phone");
        user.gender = getInt(object, "gender");
        user.gardenId = getInt(object, "communityId");
        user.gardenName = getString(object, "communityName");
        user.address = getString(object, "address");
        user.sess = getString(object, "sess");
        user.role = getInt(object, "role");
        user.isBoss = getInt(object, "isBoss");
        // Only a value of 1 counts as having a card; 0 or any other number means false.
        user.hasCard = getInt(object, "hasCard") == 1;
        JSONArray menu = getJSONArray(object, "mineMenu");
        // With no "mineMenu" array the default "[]" stays, so readers always get valid JSON array
        // text.
        if (menu != null) {
            user.mineMenu = menu.toString();
        }
        user.idNumber = getString(object, "idCard");
        user.money = getInt(object, "money");
        user.gold = getInt(object, "gold");
        return user;
    }
}
