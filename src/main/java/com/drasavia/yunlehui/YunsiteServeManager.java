/*
 * Routes a tapped service entry to the screen for its module type. The entry's type string picks
 * one branch, and that branch passes the entry's own fields (merchant ids, a link, a circle id or
 * an event id) to the target screen's static launcher. The string constants are the type values
 * the switch recognises, and the request queue is used only by the event branch.
 */
package com.drasavia.yunlehui;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityEvent;
import com.drasavia.yunlehui.activity.ActivityFavourable;
import com.drasavia.yunlehui.activity.ActivityNearbyList;
import com.drasavia.yunlehui.activity.ActivityNewsList;
import com.drasavia.yunlehui.activity.ActivityOrderList;
import com.drasavia.yunlehui.activity.ActivityYunsiteStore;
import com.drasavia.yunlehui.entity.ItemServe;

/**
 * Type values compared against ItemServe.type in openActivity; the four TYPE_GROUP_ values have no
 * branch there, so an entry of those types opens nothing.
 */
public class YunsiteServeManager {
    public static final String TYPE_ACTIVITY = "ActivityMODULE";
    public static final String TYPE_KEY = "KeyMODULE";
    public static final String TYPE_RESERVATION = "ReservationMODULE";
    public static final String TYPE_MEMBER = "MemberMODULE";
    public static final String TYPE_INFO = "InfoMODULE";
    public static final String TYPE_TRENDS = "TrendsMODULE";
    public static final String TYPE_SWEEP = "SweepMODULE";
    public static final String TYPE_COUPONS = "CouponsMODULE";
    public static final String TYPE_DISCOUNT = "DiscountMODULE";
    public static final String TYPE_MALL = "MallMODULE";
    public static final String TYPE_CIRCLE = "CircleMODULE";
    public static final String TYPE_ONESELF = "OneselfMODULE";
    public static final String TYPE_NEARBY = "NearbyListMODULE";
    public static final String TYPE_LINK = "LinkMODULE";
    public static final String TYPE_GROUP_GRID = "HouseMenuMODULE";
    public static final String TYPE_GROUP_BANNER = "AdvertMODULE";
    public static final String TYPE_GROUP_GRID_ADVERT = "AdvertListMODULE";
    public static final String TYPE_GROUP_LIST = "ListViewMODULE";

    /**
     * item.type must not be null, because a switch on a null String throws NullPointerException; a
     * type with no matching case returns without doing anything.
     */
    public static void openActivity(Context context, RequestQueue mQueue, ItemServe item) {
        switch (item.type) {
            // Event entries are opened by activityId through YLHServeManager, the only branch that
            // needs the request queue.
            case TYPE_ACTIVITY:
                YLHServeManager.openEventById(context, mQueue, item.activityId);
                break;
            case TYPE_KEY:
                break;
            // Reservation, news and coupon screens are all keyed by the same merchantId and
            // merchantServiceId pair.
            case TYPE_RESERVATION:
                ActivityOrderList.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_MEMBER:
                break;
            case TYPE_INFO:
                ActivityNewsList.redirectToActivity(context, item.name, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_TRENDS:
                break;
            case TYPE_SWEEP:
                break;
            // Mall and link entries both pass item.link and item.name on, to the store screen and
            // the in-app browser respectively.
            case TYPE_MALL:
                ActivityYunsiteStore.redirectToActivity(context, item.link, item.name);
                break;
            case TYPE_COUPONS:
                ActivityFavourable.redirectToActivity(context, item.merchantId, item.merchantServiceId);
                break;
            case TYPE_DISCOUNT:
                break;
            case TYPE_CIRCLE:
                ActivityCircleTopicList.redirectToActivity(context,item.name,item.circleId);
                break;
            case TYPE_ONESELF:
                break;
            case TYPE_LINK:
                ActivityBrowser.redirectToActivity(context, item.link, item.name);
                break;
            case TYPE_NEARBY:
                ActivityNearbyList.redirectToActivity(context,item.name,item.id);
                break;
        }
    }
}
