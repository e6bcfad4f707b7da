/*
 * Builds analytics payloads as JSON objects and sends them to the Zhuge SDK, either as user
 * profile properties through identify or as named events through track. Nearly every method is
 * static and follows one pattern: create a fresh JSONObject, put values under the Chinese-labelled
 * key constants declared below, then hand it to ZhugeSDK. Values come from arguments, from
 * ItemUser or ItemServe fields, or from the current user read through SPUtils. A JSONException is
 * caught and only printed, so the event is then silently dropped. The only shared state is the
 * confirm-order fields, which saveConfirmOrderValue must fill on the singleton before
 * setConfirmOrderEvent reads and sends them.
 */
package com.drasavia.yunlehui.tools;

import android.content.Context;
import android.text.TextUtils;

import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YLHZhugeStatisticalTools {

    /**
     * Lazily created by getInstance; only the confirm-order pair needs an instance, so both calls
     * must go through this same object to see the same fields.
     */
    public static YLHZhugeStatisticalTools instance;

    /**
     * init more tab by manul
     */
    public static final String[] tabs = {"切换到服务","切换到生活圈","切换到附近","切换到我"};

    //用户个人属性字段
    private static final String USER_NICKNAME = "昵称";
    /**
     * Profile property keys used by initIdentifyUser; the public ones can also be passed as
     * updateKey to updateIdentifyUser to change a single property later.
     */
    private static final String USER_GENDER = "性别";
    private static final String USER_AVATAR = "头像";
    private static final String USER_PHONE = "手机号码";
    /**
     * Although grouped with profile keys, this key is written only by setUserClickServiceEvent,
     * where it holds the merchant id text.
     */
    private static final String HOME_SERVER_PROVIDERS = "服务商";
    public static final String USER_CITY = "城市";
    private static final String USER_GARDEN_NAME = "社区";
    public static final String USER_IS_JOIN_ACTIVITIES = "是否参加活动";
    public static final String USER_IS_SIGN_IN = "是否签到";
    public static final String USER_JOIN_CIRCLE_COUNT = "加入圈子数";
    public static final String USER_HAS_KEYS_BAG = "是否有钥匙包";

    //首页服务字段
    private static final String HOME_SERVER_NAME = "服务名称";
    private static final String HOME_SERVER_TYPE = "服务类型";
    private static final String HOME_SERVER_REMARK ="备注";
    /**
     * Besides the service-click event, this key also carries the current user's community name in
     * the key-bag, open-door, lend, copy and tab-switch events.
     */
    private static final String HOME_SERVER_GARDEN_NAME = "社区名称";
    private static final String HOME_SERVER_LINK = "链接";

    //每日签到字段
    public static final String EVERYDAY_SIGN_IN_TOTAL_DAYS = "签到天数";
    public static final String EVERYDAY_SIGN_IN_AWARD = "奖品";
    public static final String EVERYDAY_SIGN_IN_REMARK = "备注";

    //切换社区字段
    public static final String SWITCH_GARDEN_LAST_GARDEN_NAME = "切换前社区";
    public static final String SWITCH_GARDEN_CURRENT_GARDEN_NAME = "切换后社区";

    //进入提交报修
    public static final String ENTRANCE_SUBMIT_ORDER_SERVER_TYPE = "服务类型";
    public static final String ENTRANCE_SUBMIT_ORDER_FORM_NAME = "表单名称";
    public static final String ENTRANCE_SUBMIT_ORDER_SERVER_PROVIDER = "服务商";
    public static final String ENTRANCE_SUBMIT_ORDER_SERVER_ID = "服务id";
    public static final String ENTRANCE_SUBMIT_ORDER_REMARK = "备注";

    //成功提交报修
    public static final String SUCCESS_SUBMIT_ORDER_SERVER_TYPE = "服务类型";
    public static final String SUCCESS_SUBMIT_ORDER_FORM_NAME = "表单名称";
    public static final String SUCCESS_SUBMIT_ORDER_SERVER_PROVIDER = "服务商";
    /**
     * This server id key differs in letter case from ENTRANCE_SUBMIT_ORDER_SERVER_ID, so the two
     * events report the id under distinct property names.
     */
    public static final String SUCCESS_SUBMIT_ORDER_SERVER_ID = "服务ID";
    public static final String SUCCESS_SUBMIT_ORDER_CONTENT = "保修内容";
    public static final String SUCCESS_SUBMIT_ORDER_SUBMIT_TIME = "提交时间";
    public static final String SUCCESS_SUBMIT_ORDER_ID = "订单ID";
    public static final String SUCCESS_SUBMIT_ORDER_REMARK = "备注";

    //提交评价
    public static final String SUBMIT_COMMENT_FORM_ID = "表单ID";
    public static final String SUBMIT_COMMENT_SERVER_QUALITY = "服务质量";
    public static final String SUBMIT_COMMENT_DEAL_SPEED = "处理速度";
    public static final String SUBMIT_COMMENT_SERVER_ATTITUDE = "服务态度";
    public static final String SUBMIT_COMMENT_TIME = "评价时间";

    //师傅接收订单
    public static final String RECEIVE_SERVE_ORDER_SERVER_TYPE = "服务类型";
    public static final String RECEIVE_SERVE_ORDER_FORM_NAME = "表单名称";
    public static final String RECEIVE_SERVE_ORDER_SERVER_PROVIDER = "服务商";
    public static final String RECEIVE_SERVE_ORDER_SERVER_ID = "服务ID";
    public static final String RECEIVE_SERVE_ORDER_SUBMIT_CONTENT = "保修内容";
    public static final String RECEIVE_SERVE_ORDER_SUBMIT_TIME = "提交时间";
    public static final String RECEIVE_SERVE_ORDER_ID = "订单ID";
    public static final String RECEIVE_SERVE_ORDER_REMARK = "备注";

    //师傅确认订单完成
    public static final String CONFIRM_SERVE_ORDER_SERVER_TYPE = "服务类型";
    public static final String CONFIRM_SERVE_ORDER_FORM_NAME = "表单名称";
    public static final String CONFIRM_SERVE_ORDER_SERVER_PROVIDER = "服务商";
    public static final String CONFIRM_SERVE_ORDER_SERVER_ID = "服务ID";
    public static final String CONFIRM_SERVE_ORDER_SUBMIT_CONTENT = "保修内容";
    public static final String CONFIRM_SERVE_ORDER_SUBMIT_TIME = "提交时间";
    public static final String CONFIRM_SERVE_ORDER_ID = "订单ID";
    public static final String CONFIRM_SERVE_ORDER_RECEIVE_TIME = "接单时间";
    public static final String CONFIRM_SERVE_ORDER_REMARK = "备注";

    //用户圈子动态
    private static final String SEND_CIRCLE_DYNAMIC_CONTENT = "动态内容";
    /**
     * Holds the same text as HOME_SERVER_GARDEN_NAME, so circle events and service events report
     * the community under one property name.
     */
    private static final String CIRCLE_GARDEN_NAME = "社区名称";
    private static final String CIRCLE_NAME = "圈子名称";

    //服务点击事件：社区名称，服务名称，服务类型，服务链接，服务商，备注（图标）
    private static final String EVENT_HOME_SERVER_CLICK = "服务点击";

    //每日签到事件
    private static final String EVENT_EVERYDAY_SIGN_IN = "每日签到";

    //首页切换社区事件，上次进入社区，当前进入社区
    private static final String EVENT_SWITCH_GARDEN = "切换社区";

    //进入提交报修： 用户点击
    private static final String EVENT_ENTRANCE_SUBMIT_ORDER = "进入提交报修";

    //成功提交报修事件
    private static final String EVENT_SUCCESS_SUBMIT_ORDER = "成功提交报修";

    //提交评价事件： 用户点击
    private static final String EVENT_SUBMIT_COMMENT = "提交评价";

    //师傅查看接收订单
    private static final String EVENT_RECEIVE_SERVE_ORDER_ORDER = "师傅接收订单";

    //师傅确认订单完成
    private static final String EVENT_CONFIRM_SERVE_ORDER_FINISH = "师傅确认订单完成";

    //圈子点击 用户发布动态
    private static final String EVENT_SEND_CIRCLE_DYNAMIC = "发布圈子动态";

    //用户进入圈子
    private static final String EVENT_ENTRANCE_CIRCLE = "进入圈子";

    //结束圈子浏览
    private static final String EVENT_END_SCAN_CIRCLE = "结束圈子浏览";

    //开始扫一扫
    public static final String EVENT_SWITCH_TAB_SCAN = "切换到扫一扫";

    //点击钥匙包tab
    private static final String EVENT_CLICK_KEY_BAGS = "点击钥匙包";

    //钥匙包开门事件
    private static final String EVENT_OPEN_DOOR_BY_KEY_BAGS = "钥匙包开门";

    //复制钥匙包按钮
    private static final String EVENT_COPY_KEY_BAGS = "复制钥匙包";

    //借出钥匙包按钮
    private static final String EVENT_LEND_KEY_BAGS = "借出钥匙包";

    //用户开门成功后弹出的优惠券事件统计
    private static final String EVENT_CLICK_DISCOUNT_COUPONS = "点击优惠券";

    //切换tab
    private static final String EVENT_SWITCH_TAB_SERVE = "切换到服务";
    /**
     * The tabs array holds these same four strings, so passing a tabs entry to
     * setUserSwichTabEvent yields the matching event name.
     */
    private static final String EVENT_SWITCH_TAB_CIRCLE = "切换到生活圈";
    private static final String EVENT_SWITCH_TAB_NEARBY = "切换到附近";
    private static final String EVENT_SWITCH_TAB_MINE = "切换到我";

    //开门成功后弹出的优惠券
    private static final String DISCOUNT_COUPONS = "开门成功后弹出的优惠券";

    //用户是否点击领取
    private static final String DISCOUNT_COUPONS_USER_HAS_GET = "用户是否点击领取";

    //领取人：当前用户昵称
    private static final String KEY_BAGS_GET_PERSON = "领取人";

    //被复制人：对方手机号
    private static final String KEY_BAGS_COPIED_PERSON = "被复制人";

    //钥匙包开门是否成功
    private static final String OPEN_DOOR_IS_SUCCESS = " 开门是否成功";

    //借出钥匙包时输入的手机号码
    private static final String LEND_TO_PHONE_NUMBER = "借出手机号码";

    //师傅确认订单完成事件所需的订单信息
    private String mServerType;
    /**
     * Order snapshot for the confirm-finish event: written by saveConfirmOrderValue and read by
     * setConfirmOrderEvent. Values persist until overwritten, so a second confirm without a new
     * save resends the previous order. Before any save the strings are null and the ints are 0;
     * org.json's put with a null value leaves that key out of the payload.
     */
    private String mFormName;
    private String mServerProvider;
    private int mServerId;
    private String mFormContent;
    private String mSubmitTime;
    private int mOrderId;
    private String mReceiveOrderTime;
    private String mRemark;

    /**
     * Synchronized lazy singleton; the lock keeps two threads from each creating an instance and
     * splitting the saved confirm-order state.
     */
    public synchronized static YLHZhugeStatisticalTools getInstance() {
        if (null == instance) {
            instance = new YLHZhugeStatisticalTools();
        }
        return instance;
    }

    /**
     * Passes the Context straight to the SDK's init; no other setup happens here.
     */
    public static void initZhugeTracing(Context context) {
        ZhugeSDK.getInstance().init(context);
    }

    /**
     * Asks the SDK to flush its queued data for this Context.
     */
    public static void flushZhugeTracingData(Context context) {
        ZhugeSDK.getInstance().flush(context);
    }

    //初始化用户个人信息
    public static void initIdentifyUser(Context context, ItemUser user) {
        // Builds the full profile for a freshly identified user, keyed by the user's numeric id
        // turned into a string.
        try {
            JSONObject personObject = new JSONObject();
            personObject.put(USER_NICKNAME,user.name);
            // Gender 0 maps to the female label and every other value, including unknown codes,
            // maps to the male label.
            personObject.put(USER_GENDER,user.gender == 0 ? "女" : "男");
            personObject.put(USER_AVATAR,user.avatar);
            personObject.put(USER_PHONE,user.phone);
            personObject.put(USER_GARDEN_NAME,user.gardenName);
            //用户城市为空时使用定位城市
            personObject.put(USER_CITY, TextUtils.isEmpty(SPUtils.getInstance().getString("user_city", "")) ? SPUtils.getInstance().getString("location_city", "") : SPUtils.getInstance().getString("user_city", ""));
            // Both flags are reset to the negative value on every call, so re-identifying a user
            // overwrites any earlier positive value sent through updateIdentifyUser.
            personObject.put(USER_IS_JOIN_ACTIVITIES,"否");
            personObject.put(USER_IS_SIGN_IN,"否");

            // Concatenating with an empty string turns the id into the SDK's distinct id, e.g. id
            // 42 becomes "42".
            ZhugeSDK.getInstance().identify(context, user.id + "", personObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a one-property profile update for the user currently stored in SPUtils; other profile
     * properties are left as the SDK already holds them.
     */
    public static void updateIdentifyUser(Context context, String updateKey, String updateValue){
        try {
            JSONObject personObject = new JSONObject();
            personObject.put(updateKey,updateValue);
            ZhugeSDK.getInstance().identify(context, SPUtils.getInstance().getCurrentUser().id + "", personObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //服务点击事件
    public static void setUserClickServiceEvent(Context context, ItemServe item) {
        // Maps the numeric serve type to a label: 0 community, 1 merchant, 2 basic; any other
        // value leaves the property as an empty string.
        String serveType = "";
        if (item.serveType == 0) {
            serveType = "社区服务";
        } else if (item.serveType == 1) {
            serveType = "商户服务";
        } else if (item.serveType == 2) {
            serveType = "基础服务";
        }
        try {
            JSONObject eventObject = new JSONObject();
            // The provider is reported as a prefixed merchant id, e.g. merchantId 7 becomes the
            // prefix followed by 7.
            eventObject.put(HOME_SERVER_PROVIDERS, "商户id:" + item.merchantId);
            eventObject.put(HOME_SERVER_NAME, item.name);
            eventObject.put(HOME_SERVER_TYPE, serveType);
            // The community comes from the logged-in user, not from the clicked item.
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            eventObject.put(HOME_SERVER_LINK, item.link);
            // The remark slot carries the service icon value with a label prefix rather than free
            // text.
            eventObject.put(HOME_SERVER_REMARK, "服务图标:" + item.logo);

            ZhugeSDK.getInstance().track(context,EVENT_HOME_SERVER_CLICK,eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //每日签到事件
    public static void setEveryDaySignInEvent(Context context, int signInTotalDays, String signInAward, String signInRemark) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(EVERYDAY_SIGN_IN_TOTAL_DAYS, signInTotalDays);
            eventObject.put(EVERYDAY_SIGN_IN_AWARD , signInAward);
            eventObject.put(EVERYDAY_SIGN_IN_REMARK , signInRemark);

            ZhugeSDK.getInstance().track(context, EVENT_EVERYDAY_SIGN_IN, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //开始切换社区，上次进入社区，当前进入社区
    public static void updateSwitchGardenEvent(Context context, String updateKey, String updateValue) {
        try {
            JSONObject eventObject = new JSONObject();
            // Exactly one key goes into each event, so callers report the previous and current
            // community with two calls.
            eventObject.put(updateKey,updateValue);

            ZhugeSDK.getInstance().track(context, EVENT_SWITCH_GARDEN, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //进入报修界面：用户点击
    public static void setEntranceSubmitOrder(Context context, String formName, String serverProvider, int serverId, String remark) {
        try {
            JSONObject eventObject = new JSONObject();
            // Server type is always the fixed "none" label here, whatever service was entered.
            eventObject.put(ENTRANCE_SUBMIT_ORDER_SERVER_TYPE, "无");
            eventObject.put(ENTRANCE_SUBMIT_ORDER_FORM_NAME, formName);
            // The provider string is passed through unchanged, unlike setSuccessSubmitOrder, which
            // builds a prefixed id from an int.
            eventObject.put(ENTRANCE_SUBMIT_ORDER_SERVER_PROVIDER , serverProvider);
            eventObject.put(ENTRANCE_SUBMIT_ORDER_SERVER_ID, serverId);
            eventObject.put(ENTRANCE_SUBMIT_ORDER_REMARK, "服务图标:" + remark);

            ZhugeSDK.getInstance().track(context, EVENT_ENTRANCE_SUBMIT_ORDER, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //成功提交报修: 用户点击
    public static void setSuccessSubmitOrder(Context context, String formName, int serverProviderId, int serverId, String orderContent, int orderId, String remark) {
        // Like the entrance event, the server type is fixed and the remark is prefixed as an icon
        // value.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(SUCCESS_SUBMIT_ORDER_SERVER_TYPE, "无");
            eventObject.put(SUCCESS_SUBMIT_ORDER_FORM_NAME, formName);
            eventObject.put(SUCCESS_SUBMIT_ORDER_SERVER_PROVIDER , "服务商id:" + serverProviderId);
            eventObject.put(SUCCESS_SUBMIT_ORDER_SERVER_ID, serverId);
            eventObject.put(SUCCESS_SUBMIT_ORDER_CONTENT, orderContent);
            // Submit time is the device clock at the moment of tracking, formatted by TimeUtils as
            // year, month, day, hour and minute.
            eventObject.put(SUCCESS_SUBMIT_ORDER_SUBMIT_TIME, TimeUtils.getStringByFormat(System.currentTimeMillis(),"yyyy年MM月dd日 HH:mm"));
            eventObject.put(SUCCESS_SUBMIT_ORDER_ID, orderId);
            eventObject.put(SUCCESS_SUBMIT_ORDER_REMARK, "服务图标:" + remark);

            ZhugeSDK.getInstance().track(context, EVENT_SUCCESS_SUBMIT_ORDER, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //提交评价事件： 用户点击
    public static void setSubmitCommentEvent(Context context, int formId, int deviceQuality, int dealSpeed, int severAttitude) {
        // Each rating defaults to the worst label; 0 maps to the best and 1 to the middle, so any
        // other code, e.g. 2 or -1, is reported as worst.
        String quality = "不好";
        String speed = "不好";
        String attude = "不好";
        if (deviceQuality == 0 ) {
            quality = "很好";
        } else if (deviceQuality == 1 ) {
            quality = "一般";
        }
        if (dealSpeed == 0 ) {
            speed = "很好";
        } else if (dealSpeed == 1 ) {
            speed = "一般";
        }
        if (severAttitude == 0 ) {
            attude = "很好";
        } else if (severAttitude == 1 ) {
            attude = "一般";
        }
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(SUBMIT_COMMENT_FORM_ID, formId);
            eventObject.put(SUBMIT_COMMENT_SERVER_QUALITY, quality);
            eventObject.put(SUBMIT_COMMENT_DEAL_SPEED , speed);
            eventObject.put(SUBMIT_COMMENT_SERVER_ATTITUDE, attude);
            // The comment time is taken when the event is tracked, not passed in by the caller.
            eventObject.put(SUBMIT_COMMENT_TIME, TimeUtils.getStringByFormat(System.currentTimeMillis(),"yyyy年MM月dd日 HH:mm"));

            ZhugeSDK.getInstance().track(context, EVENT_SUBMIT_COMMENT, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //师傅接收到订单
    public static void setReceiveOrderEvent(Context context, String serverType, String formName, String serverProvider, int serverId, String orderContent, String orderSubmitTime, int orderId, String remark) {
        // All values are forwarded as given; the submit time is the caller's string and the remark
        // gets no icon prefix.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(RECEIVE_SERVE_ORDER_SERVER_TYPE, serverType);
            eventObject.put(RECEIVE_SERVE_ORDER_FORM_NAME, formName);
            eventObject.put(RECEIVE_SERVE_ORDER_SERVER_PROVIDER , serverProvider);
            eventObject.put(RECEIVE_SERVE_ORDER_SERVER_ID, serverId);
            eventObject.put(RECEIVE_SERVE_ORDER_SUBMIT_CONTENT , orderContent);
            eventObject.put(RECEIVE_SERVE_ORDER_SUBMIT_TIME, orderSubmitTime);
            eventObject.put(RECEIVE_SERVE_ORDER_ID , orderId);

            eventObject.put(RECEIVE_SERVE_ORDER_REMARK, remark);

            ZhugeSDK.getInstance().track(context, EVENT_RECEIVE_SERVE_ORDER_ORDER, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //确认订单完成的统计在用户点击确认之后进行，
    //因此先把该订单所需的字段通过 saveConfirmOrderValue 保存下来，
    //用户点击确认按钮之后再取出来添加到统计事件中去

    //在师傅确认订单完成时提交该事件
    public void setConfirmOrderEvent(Context context) {
        // Reads only the instance fields, so saveConfirmOrderValue must have run on this same
        // singleton for this order beforehand.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(CONFIRM_SERVE_ORDER_SERVER_TYPE, mServerType);
            eventObject.put(CONFIRM_SERVE_ORDER_FORM_NAME, mFormName);
            eventObject.put(CONFIRM_SERVE_ORDER_SERVER_PROVIDER , mServerProvider);
            eventObject.put(CONFIRM_SERVE_ORDER_SERVER_ID, mServerId);
            eventObject.put(CONFIRM_SERVE_ORDER_SUBMIT_CONTENT , mFormContent);
            eventObject.put(CONFIRM_SERVE_ORDER_SUBMIT_TIME, mSubmitTime);
            eventObject.put(CONFIRM_SERVE_ORDER_ID , mOrderId);
            eventObject.put(CONFIRM_SERVE_ORDER_RECEIVE_TIME , mReceiveOrderTime);
            eventObject.put(CONFIRM_SERVE_ORDER_REMARK, mRemark);

            ZhugeSDK.getInstance().track(context, EVENT_CONFIRM_SERVE_ORDER_FINISH, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites all nine fields at once with no checks; passing nulls clears those keys from the
     * next confirm event.
     */
    public void saveConfirmOrderValue(String serverType, String formName, String serverProvider, int serverId, String formContent, String orderSubmitTime, int orderId, String receiveTime, String remark) {
        this.mServerType = serverType;
        this.mFormName = formName;
        this.mServerProvider = serverProvider;
        this.mServerId = serverId;
        this.mFormContent = formContent;
        this.mSubmitTime = orderSubmitTime;
        this.mOrderId = orderId;
        this.mReceiveOrderTime = receiveTime;
        this.mRemark = remark;
    }


    //圈子点击 用户发布动态
    public static void setUserSendCircleDynamic(Context context, String circleName, String title, ArrayList<String> images) {
        // Builds the content as a text part and an image part. For example, title "hi" with images
        // [a, b] gives the text label, a bar and hi, then directly the image label, a bar and
        // "a;b;", with no separator between the parts and a trailing semicolon.
        StringBuffer txtAndImagesBuffer = new StringBuffer();
        if (!TextUtils.isEmpty(title)) {
            txtAndImagesBuffer.append("文字|"+title);
        }
        // A null or empty list adds no image part; with an empty title as well, the content is an
        // empty string.
        if (images != null && images.size() > 0) {
            txtAndImagesBuffer.append("图片地址|");
            for (int i = 0; i < images.size(); i++) {
                txtAndImagesBuffer.append(images.get(i));
                txtAndImagesBuffer.append(";");
            }

        }
        try {
            JSONObject eventObject = new JSONObject();
            // The community is read from the current user, so the circle event reflects where the
            // user is now.
            eventObject.put(CIRCLE_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            eventObject.put(CIRCLE_NAME, circleName);
            eventObject.put(SEND_CIRCLE_DYNAMIC_CONTENT , txtAndImagesBuffer.toString());

            ZhugeSDK.getInstance().track(context, EVENT_SEND_CIRCLE_DYNAMIC, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //用户进入圈子
    public static void setUserEntranceCirclesEvent(Context context, String circleName) {
        // Records entering a circle with the same two keys as the end-browse event, so the two can
        // be paired by circle name.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(CIRCLE_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            eventObject.put(CIRCLE_NAME , circleName);
            ZhugeSDK.getInstance().track(context, EVENT_ENTRANCE_CIRCLE, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //结束圈子浏览
    public static void setUserEndScanCirclesEvent(Context context, String endScanCircleName) {
        // Mirrors setUserEntranceCirclesEvent with a different event name.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(CIRCLE_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            eventObject.put(CIRCLE_NAME , endScanCircleName);
            ZhugeSDK.getInstance().track(context, EVENT_END_SCAN_CIRCLE, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //点击钥匙包按钮
    public static void setUserClickKeyBags(Context context) {
        // The only property is the user's community.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);

            ZhugeSDK.getInstance().track(context, EVENT_CLICK_KEY_BAGS, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //钥匙包开门是否成功
    public static void setUserOpenDoorWithKeyBags(Context context, boolean openDoorIsSuccess) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            // The boolean is sent as a yes or no label rather than true or false.
            eventObject.put(OPEN_DOOR_IS_SUCCESS, openDoorIsSuccess ? "是" : "否");

            ZhugeSDK.getInstance().track(context, EVENT_OPEN_DOOR_BY_KEY_BAGS, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //复制他人钥匙包，当前用户为领取人
    public static void setUserCopyKeyBagsEvent(Context context, String copiedPersonPhone) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            // The copied person's phone gets a label prefix, while the receiving person is the
            // current user's nickname.
            eventObject.put(KEY_BAGS_COPIED_PERSON , "手机号:" + copiedPersonPhone);
            eventObject.put(KEY_BAGS_GET_PERSON, SPUtils.getInstance().getCurrentUser().name);

            ZhugeSDK.getInstance().track(context, EVENT_COPY_KEY_BAGS, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //借出钥匙包
    public static void setUserLendKeyBagsEvent(Context context, String lendToPersonsPhone) {
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);
            // The lend-to phone is sent raw, without the prefix used in the copy event.
            eventObject.put(LEND_TO_PHONE_NUMBER , lendToPersonsPhone);

            ZhugeSDK.getInstance().track(context, EVENT_LEND_KEY_BAGS, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //用户开门成功后点击优惠卷事件
    public static void setClickDiscountCouponsEvent(Context context, String discountCouponsLogo, String userHasGetDiscountCoupons) {
        // This event carries no community name; both values are passed through exactly as the
        // caller supplies them.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(DISCOUNT_COUPONS, discountCouponsLogo);
            eventObject.put(DISCOUNT_COUPONS_USER_HAS_GET , userHasGetDiscountCoupons);

            ZhugeSDK.getInstance().track(context, EVENT_CLICK_DISCOUNT_COUPONS, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //切换tab事件
    public static void setUserSwichTabEvent(Context context, String tabName) {
        // The tab name becomes the event name itself, so any string passed in starts a new event
        // type in the analytics data; the payload carries only the community.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put(HOME_SERVER_GARDEN_NAME, SPUtils.getInstance().getCurrentUser().gardenName);

            ZhugeSDK.getInstance().track(context, tabName, eventObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
