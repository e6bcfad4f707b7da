/*
 * Routes a tapped service entry to the screen that handles it. openActivity switches on the
 * entry's type string, which is matched against the TYPE_ constants. For each match it passes the
 * relevant fields of the ItemServe to a static redirect helper of the target screen. A type that
 * matches no case does nothing. The event type is the one that waits on the network: openEventById
 * fetches the event through the caller's Volley queue and opens a browser page only once the reply
 * has been parsed.
 */
package com.drasavia.yunlehui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceList;
import com.drasavia.yunlehui.activity.ActivityEventList;
import com.drasavia.yunlehui.activity.ActivityExpressScan;
import com.drasavia.yunlehui.activity.ActivityNearbyList;
import com.drasavia.yunlehui.activity.ActivityNewsList;
import com.drasavia.yunlehui.activity.ActivityOrderList;
import com.drasavia.yunlehui.activity.ActivityOrderListOld;
import com.drasavia.yunlehui.activity.ActivityOrderedDetail;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.activity.ActivitySecurityTask;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.activity.ActivityVRList;
import com.drasavia.yunlehui.entity.ItemHomeEvent;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.health.activity.ActivityHealthHome;
import com.drasavia.yunlehui.mall.activity.ActivityMallCategory;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsList;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsListNew;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCardRechargePayResult;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRechargePay;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHomeChoose;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

/**
 * Has only static members and keeps no state, so callers use it without creating an instance and
 * calls do not affect each other.
 */
public class YLHServeManager
{

    /**
     * Group-level type values. openActivity has no case for any of these four, so an item carrying
     * one of them opens nothing.
     */
    public static final String TYPE_GROUP_BANNER = "AdvertMODULE";
    public static final String TYPE_GROUP_LIST = "ListViewMODULE";
    public static final String TYPE_GROUP_GRID = "HouseMenuMODULE";
    public static final String TYPE_GROUP_GRID_ADVERT = "AdvertListMODULE";

    /**
     * Each value is compared with ItemServe.type by exact, case-sensitive string equality in
     * openActivity's switch. The type string carried by an item must match it character for
     * character.
     */
    public static final String TYPE_NEARBY = "NearbyListMODULE";
    public static final String TYPE_ACTIVITY = "ActivityMODULE";
    public static final String TYPE_ACTIVITY_LIST1 = "MerchantActivityListMODULE1";
    public static final String TYPE_ACTIVITY_LIST = "MerchantActivityListMODULE";
    public static final String TYPE_INFO = "InfoMODULE";
    public static final String TYPE_MEMBER = "MemberMODULE";
    public static final String TYPE_LINK = "LinkMODULE";
    public static final String TYPE_TRENDS = "TrendsMODULE";
    public static final String TYPE_DISCOUNT = "DiscountMODULE";
    public static final String TYPE_NEARBY_TAB = "NearbyMODULE";
    public static final String TYPE_SWEEP = "SweepMODULE";
    public static final String TYPE_SMART_HOME = "SmartMODULE";
    public static final String TYPE_RESERVATION_OLD = "ReservationMODULE";
    public static final String TYPE_FORMS = "MerchantFormMODULE";
    public static final String TYPE_KEY = "KeyMODULE";
    public static final String TYPE_COUPONS = "CouponsMODULE";
    public static final String TYPE_MALL_WEB = "MallMODULE";
    public static final String TYPE_MALL_LOCAL = "MerchantStoreMODULE";
    public static final String TYPE_MALL_CATEGORY = "MerchantShopCategoryMODULE";
    public static final String TYPE_MALL_GOODS_LIST = "MerchantShopStyleCategoryMODULE";
    public static final String TYPE_MALL_GOODS_DETAIL = "MerchantShopGoodsMODULE";
    public static final String TYPE_CIRCLE = "CircleMODULE";
    public static final String TYPE_SERVE_ORDER = "MerchantFormStaffModels";
    public static final String TYPE_ORDERED_DETAIL_USER = "UserFormOrderDetailsMODULE";
    public static final String TYPE_ORDERED_DETAIL_MERCHANT = "MerchantFormStaffOrderDetailsMODULE";
    public static final String TYPE_PROPERTY_INSPECTION = "MerchantPatrolMODULE";
    public static final String TYPE_EXPRESS_COLLECTED = "WorkMerchantExpressMODULE";
    public static final String TYPE_VIDEO_NEWS_LIST = "MerchantVRVideMODULE";
    public static final String TYPE_PREPAID_CARD_RECHARGE_GET_GIFT = "receiveGiftMODULE";
    public static final String TYPE_HEALTH = "MerchantHealthMODULE";
    public static final String TYPE_ELEVATOR_SERVICE = "ElevatorMODULE";

    /**
     * Picks a destination from item.type and starts it. Most cases read only the item fields that
     * their target needs, such as merchantId and merchantServiceId for the list screens or storeId
     * for the mall screens, so other fields may be unset. The queue is used only by the event
     * case.
     */
    public static void openActivity(final Context context, final RequestQueue queue, ItemServe item){
        // A switch on a String throws NullPointerException when item.type is null, so every item
        // must carry a type.
        switch (item.type){
            case TYPE_NEARBY_TAB:
                // Instead of opening a new screen, this unwinds the shared ActivitiesContainer
                // stack back to the home page.
                ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(2);
                break;
            case TYPE_INFO:
                ActivityNewsList.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_RESERVATION_OLD:
                ActivityOrderListOld.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_FORMS:
                ActivityOrderList.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_LINK:
                // A link entry with a null or empty link is ignored, so no browser opens with
                // nothing to load.
                if (!TextUtils.isEmpty(item.link)){
                    ActivityBrowser.redirectToActivity(context, item.link, item.name);
                }
                break;

            case TYPE_ACTIVITY_LIST:
                // This case and the next open the same event list and differ only in the final
                // argument, 0 here and 1 there.
                ActivityEventList.redirectToActivity(context, item.merchantId, item.merchantServiceId, item.name, 0);
                break;

            case TYPE_ACTIVITY_LIST1:
                ActivityEventList.redirectToActivity(context, item.merchantId, item.merchantServiceId, item.name, 1);
                break;

            case TYPE_ACTIVITY:
                // Hands off to the network lookup below. The browser opens only later, when the
                // response arrives.
                openEventById(context, queue, item.activityId);
                break;

            case TYPE_COUPONS:
                ActivityCouponList.redirectToActivity(context);
                break;

            case TYPE_MALL_WEB:
                // Unlike the LINK case, the link is not checked for emptiness before it is passed
                // on.
                ActivityBrowser.redirectToActivityYunStore(context, item.link, item.name);
                break;

            case TYPE_MALL_LOCAL:
                ActivityMallHome.redirectToActivity(context, item.storeId, item.storeName, item.storePhone);
                break;

            case TYPE_MALL_CATEGORY:
                ActivityMallCategory.redirectToActivity(context, item.name, item.storeId, item.storeCategoryId);
                break;

            case TYPE_MALL_GOODS_LIST:
                // item.itemCategory must be non-null here. A showType of 0 selects
                // ActivityMallGoodsList, and any other value, for example 2, selects
                // ActivityMallGoodsListNew.
                if (item.itemCategory.showType == 0) {
                    ActivityMallGoodsList.redirectToActivity(context, item.itemCategory, 0);
                } else {
                    ActivityMallGoodsListNew.redirectToActivity(context, item.itemCategory, 0);
                }
                break;

            case TYPE_MALL_GOODS_DETAIL:
                ActivityMallGoodsDetail.redirectToActivity(context, item.storeId, item.storeGoodsId);
                break;

            case TYPE_SWEEP:
                // The cast requires the caller's context to be an Activity. An application or
                // service context throws ClassCastException.
                ActivityScanner.redirectToActivity((Activity) context);
                break;

            case TYPE_CIRCLE:
                ActivityCircleTopicList.redirectToActivity(context, item.name, item.circleId);
                break;

            case TYPE_NEARBY:
                ActivityNearbyList.redirectToActivity(context, item.name, item.nearbyCategoryId);
                break;

            case TYPE_SERVE_ORDER:
                ActivityServeOrder.redirectToActivity(context);
                break;

            case TYPE_ORDERED_DETAIL_USER:
                // This case and the merchant case below open the same detail screen for
                // item.formRecordId. Only the viewer type differs: User here, Staff there.
                ActivityOrderedDetail.redirectToActivity(context, item.formRecordId, ActivityOrderedDetail.Type.User);
                break;

            case TYPE_ORDERED_DETAIL_MERCHANT:
                ActivityOrderedDetail.redirectToActivity(context, item.formRecordId, ActivityOrderedDetail.Type.Staff);
                break;

            case TYPE_PROPERTY_INSPECTION:
                ActivitySecurityTask.redirectToActivity(context);
                break;

            case TYPE_EXPRESS_COLLECTED:
                ActivityExpressScan.redirectToActivity(context, item.merchantId, item.merchantServiceId);
                break;

            case TYPE_VIDEO_NEWS_LIST:
                ActivityVRList.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;

            case TYPE_SMART_HOME:
                ActivitySmartHomeChoose.redirectToActivity(context);
                break;

            case TYPE_PREPAID_CARD_RECHARGE_GET_GIFT:
                // Builds a payment-result item from the serve entry so the result screen can show
                // the gift. Only id, image and amount are copied, and type is fixed at 1.
                ItemPrepaidCardRechargePay payItem = new ItemPrepaidCardRechargePay();
                payItem.id = item.id;
                payItem.image = item.image;
                payItem.amount = item.amount;
                payItem.type = 1;
                ActivityMallPrepaidCardRechargePayResult.redirectToActivityGetGift(context, payItem);
                break;

            case TYPE_HEALTH:
                ActivityHealthHome.redirectToActivity(context);
                break;

            case TYPE_ELEVATOR_SERVICE:
                ActivityElevatorServiceList.redirectToActivity(context);
                break;
        }
    }

    /**
     * Shows a progress dialog, posts the event id, and on a successful reply opens the event's url
     * in a browser with its title and cover image. Every path dismisses the dialog. Any failure
     * ends in a network-error toast.
     */
    public static void openEventById(final Context context, RequestQueue queue, int activityId){
        // 取出url,在跳到浏览器
        final Dialog dialog = DialogUtils.createProgressDialog(context, null);
        dialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The int id is sent as a decimal string, so 42 is sent as "42", on top of the shared base
        // parameters.
        params.put("id", activityId + "");
        VolleyUtils.post(queue, Constants.URL_ROOT + "/app/community/activity/get-info", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissed before parsing, so a parse exception cannot leave the dialog
                        // on screen.
                        dialog.dismiss();
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                            // A cn of 0 is the only response treated as success. Any other code
                            // skips the redirect and reaches the toast below.
                            if (itemResponseBase.cn == 0) {
                                ItemHomeEvent itemHomeEvent = ItemHomeEvent.parserEvent(itemResponseBase.data);
                                ActivityBrowser.redirectToActivityWithShareImage(context, itemHomeEvent.url, itemHomeEvent.title, itemHomeEvent.cover);
                                // Returning here is what keeps the error toast from showing after
                                // a successful redirect.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached both when cn is non-zero and when parsing throws, so these cases
                        // show the same message as a transport error.
                        ToastUtils.show(R.string.toast_network_error);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A transport-level failure gets the same cleanup and message as a bad
                        // response.
                        dialog.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

}
