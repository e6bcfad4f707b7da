/*
 * Shows the signed-in user's avatar and name on a store's mall page, with badge counts of orders
 * waiting for payment, shipping and receipt, and sends taps on each row to another screen, a
 * support chat or the phone dialer. The badges are filled first from a local cache keyed by store
 * id and then refreshed from the server, and each successful server reply overwrites that cache.
 * The store passed in through the fragment arguments and the host activity's request queue are
 * shared by every request. onCreateView sets up fields, views, listeners and data in a fixed
 * order, because each step uses what the one before it set.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressList;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsCollection;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderList;
import com.drasavia.yunlehui.mall.entity.ItemStore;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMallHomeUser extends Fragment implements View.OnClickListener {
    /**
     * Cast from getActivity(), so the fragment must be hosted by ActivityMallHome or initVariable
     * throws a ClassCastException.
     */
    private ActivityMallHome mActivity;
    private RequestQueue mQueue;
    // UI
    private View mView;
    private View layTop;
    private View layBack;
    private ImageView ivAvatar;
    private TextView tvName;
    private View layAllOrders;
    private View layPayingOrders;
    private TextView tvPayingOrdersNumber;
    private View layPreShippingOrders;
    private TextView tvPreShippingOrdersNumber;
    private View layShippingOrders;
    private TextView tvShippingOrdersNumber;
    private View layFinishedOrders;
    private View layAddressList;
    private View layCollectedGoods;
    private View layCustomService;
    private View layContactStore;

    private Dialog dialogWait;
    /**
     * Read from the arguments; its id keys the cache and is sent as storeId in both requests.
     */
    private ItemStore mItemStore;

    private static final String ARGS_STORE_ITEM = "args_store_item";

    /**
     * Use this factory to create the fragment: initVariable reads the store back from the
     * arguments and fails if they were never set.
     */
    public static FragmentMallHomeUser getFragment(ItemStore item) {
        FragmentMallHomeUser fragment = new FragmentMallHomeUser();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_STORE_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_home_user, null);
        // The fields must be set before the views (screen width and dialog need mActivity), the
        // views before the listeners, and all of them before bindData.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mItemStore = (ItemStore) getArguments().getSerializable(ARGS_STORE_ITEM);
    }

    private void initView() {
        layTop = mView.findViewById(R.id.lay_mall_home_user_top);
        layBack = mView.findViewById(R.id.lay_mall_home_user_back);
        ivAvatar = (ImageView) mView.findViewById(R.id.iv_mall_home_user_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_mall_home_user_name);
        layAllOrders = mView.findViewById(R.id.lay_mall_home_user_all_orders);
        layPayingOrders = mView.findViewById(R.id.lay_mall_home_user_paying_orders);
        tvPayingOrdersNumber = (TextView) mView.findViewById(R.id.tv_mall_home_user_paying_number_label);
        layPreShippingOrders = mView.findViewById(R.id.lay_mall_home_user_pre_shipping_orders);
        tvPreShippingOrdersNumber = (TextView) mView.findViewById(R.id.tv_mall_home_user_pre_shipping_number_label);
        layShippingOrders = mView.findViewById(R.id.lay_mall_home_user_shipping_orders);
        tvShippingOrdersNumber = (TextView) mView.findViewById(R.id.tv_mall_home_user_shipping_number_label);
        layFinishedOrders = mView.findViewById(R.id.lay_mall_home_user_finished_orders);
        layAddressList = mView.findViewById(R.id.lay_mall_home_user_address_list);
        layCollectedGoods = mView.findViewById(R.id.lay_mall_home_user_collected_goods);
        layCustomService = mView.findViewById(R.id.lay_mall_home_user_custom_service);
        layContactStore = mView.findViewById(R.id.lay_mall_home_user_contact_store);

        // The top area is sized from the screen width rather than the layout, e.g. a 1080 px wide
        // screen gives 1080 * 0.6 = 648 px.
        layTop.getLayoutParams().height = (int)(ScreenUtils.getScreenWidth(mActivity) * 0.6);

        // Created once here and reused by every getStoreInfo call.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layAllOrders.setOnClickListener(this);
        layPayingOrders.setOnClickListener(this);
        layPreShippingOrders.setOnClickListener(this);
        layShippingOrders.setOnClickListener(this);
        layFinishedOrders.setOnClickListener(this);
        layAddressList.setOnClickListener(this);
        layCollectedGoods.setOnClickListener(this);
        layCustomService.setOnClickListener(this);
        layContactStore.setOnClickListener(this);
    }

    private void bindData() {
        ItemUser user = SPUtils.getInstance().getCurrentUser();
        // The default image is passed in for when the user has no avatar or it cannot load.
        ImageUtils.loadImage(mActivity, user.avatar, ivAvatar, R.drawable.default_img, true, null);
        tvName.setText(user.name);
        // Cached counts show at once; the server call that follows replaces them when it succeeds.
        getDataFromCache();
        getDataFromService();
    }

    /**
     * Combined with the store id so each store keeps its own cache entry, e.g. id 12 gives
     * "db_cache_mall_home_user12".
     */
    private final String DB_CACHE_MALL_HOME_USER = "db_cache_mall_home_user";
    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_MALL_HOME_USER + mItemStore.id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache entry leaves the badges as the layout defines them.
                if(data != null && data.length() > 0) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        // Only a cn of 0 counts as success; any other code leaves the badges
                        // unchanged.
                        if(base.cn == 0) {
                            parserUnreadData(base.data);
                        }
                    } catch (Exception e) {
                        // A malformed cache entry is only logged, so the server refresh still
                        // decides what is shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Public, so the host can call it again to refresh the badges for the same store.
     */
    public void getDataFromService(){
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItemStore.id));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/member/getOrderCount", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if(base.cn == 0) {
                                parserUnreadData(base.data);
                                // The raw response is stored only after it parsed, so
                                // getDataFromCache can parse it the same way later; if
                                // parserUnreadData throws, nothing is saved.
                                DBCacheUtils.getInstance().saveData(DB_CACHE_MALL_HOME_USER + mItemStore.id, response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }

    private void getStoreInfo() {
        // The wait dialog stays up until the response or the error arrives; both callbacks dismiss
        // it.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItemStore.id));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/store/getStoreInfo", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if(base.cn == 0) {
                                // Expects data.store.easemobUserId; if either is missing, a
                                // JSONException is thrown and the code falls through to the
                                // failure toast.
                                JSONObject objJson = base.data.getJSONObject("store");
                                int easemobUserId = objJson.getInt("easemobUserId");
                                // The chat username is the numeric id with a fixed prefix, e.g. id
                                // 345 gives "ylh_345".
                                String easemobUsername = "ylh_" + easemobUserId;
                                ActivityChat.redirectToActivitySingleChat(mActivity, easemobUsername);
                                // Returning here skips the toast below, which every other path
                                // reaches, a non-zero cn included.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.show("获取客服信息失败");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show("获取客服信息失败");
                    }
                });
    }

    /**
     * Each count hides its badge when it is 0 and otherwise shows the number, so a count that
     * drops to 0 after a refresh also clears an old badge.
     */
    private void parserUnreadData(JSONObject data) throws JSONException {
        int payingOrdersCount = JsonParserBase.getInt(data, "waitPayNum");
        int preShippingOrdersCount = JsonParserBase.getInt(data, "waitShipNum");
        int shippingOrdersCount = JsonParserBase.getInt(data, "waitReceiveNum");
        if(payingOrdersCount == 0) {
            tvPayingOrdersNumber.setVisibility(View.GONE);
        } else {
            tvPayingOrdersNumber.setVisibility(View.VISIBLE);
            tvPayingOrdersNumber.setText(String.valueOf(payingOrdersCount));
        }
        if(preShippingOrdersCount == 0) {
            tvPreShippingOrdersNumber.setVisibility(View.GONE);
        } else {
            tvPreShippingOrdersNumber.setVisibility(View.VISIBLE);
            tvPreShippingOrdersNumber.setText(String.valueOf(preShippingOrdersCount));
        }
        if(shippingOrdersCount == 0) {
            tvShippingOrdersNumber.setVisibility(View.GONE);
        } else {
            tvShippingOrdersNumber.setVisibility(View.VISIBLE);
            tvShippingOrdersNumber.setText(String.valueOf(shippingOrdersCount));
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference against the fields set in initView.
        if(v == layBack) {
            mActivity.finish();
        } else if(v == layAllOrders) {
            // The last argument tells the order list which group to open: 0 for the all-orders
            // row, then 1 to 4 for the paying, pre-shipping, shipping and finished rows.
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 0);
        } else if(v == layPayingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 1);
        } else if(v == layPreShippingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 2);
        } else if(v == layShippingOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 3);
        } else if(v == layFinishedOrders) {
            ActivityMallOrderList.redirectToActivity(mActivity, mItemStore.id, 4);
        } else if(v == layAddressList) {
            ActivityMallAddressList.redirectToActivityEdit(mActivity);
        } else if(v == layCollectedGoods) {
            ActivityMallGoodsCollection.redirectToActivity(mActivity);
        } else if(v == layCustomService) {
            // The support chat is opened only after getStoreInfo has fetched the store's chat id.
            getStoreInfo();
        } else if(v == layContactStore) {
            // Nothing happens when the store has no phone number. ACTION_DIAL opens the dialer
            // with the number filled in but does not place the call.
            if(mItemStore != null && !TextUtils.isEmpty(mItemStore.phone)) {
                Intent callIntent = new Intent();
                callIntent.setAction(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + mItemStore.phone));
                startActivity(callIntent);
            }
        }
    }
}
