/*
 * Shows one tab of the coupons a user can pick at checkout. Position 0 lists usable coupons and
 * any other position lists unusable ones. On view creation it takes the request queue, the
 * checkout item and the currently checked coupon from the hosting ActivityMallChooseCoupon, then
 * posts the checkout details to the coupon list endpoint. The Volley callback stores the parsed
 * list and routes success or failure through a Handler, delayed so a pull-to-refresh spinner stays
 * up for at least 1.5 seconds. On success the adapter is refilled, the tab's count goes back to
 * the activity, and either the list or the empty page is shown.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCouponDetail;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallCheckout;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseCoupon;
import com.drasavia.yunlehui.mall.adapter.AdapterMallChooseCouponList;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMallChooseCouponList extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String ARGS_POSITION = "args_position";
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    /**
     * Derived from the tab position in initVariable; every later choice of usable or unusable
     * behaviour (empty text, confirm button, listType parameter, which count is reported) reads
     * this field.
     */
    private Type mType;
    private ActivityMallChooseCoupon mActivity;
    private int mPosition;
    private View mView;
    private RequestQueue mQueue;
    private List<ItemCoupon> mItems;
    /**
     * Set only in onRefresh, so it is still 0 during the first load, which makes the elapsed time
     * in sendHandlerMSGWithDelay far above 1500 ms and the first result is delivered at once.
     */
    private long mRefreshStartTime;
    private ItemCheckout mCheckoutItem;
    /**
     * Starts as the activity's checked coupon, can be replaced through setCurrentCheckedCoupon,
     * and is handed to the adapter on each successful load and to the activity on confirm.
     */
    private ItemCoupon mCheckedCoupon;
    private AdapterMallChooseCouponList mAdapter;
    //VIEW
    private SwipeRefreshLayout swipeCoupons;
    private ListView lvCoupons;
    private EmptyPage layEmpty;
    private View tvConfirm;

    /**
     * The position goes into the arguments bundle so initVariable can read it back when the view
     * is created.
     */
    public static FragmentMallChooseCouponList getFragment(int position) {
        FragmentMallChooseCouponList fragment = new FragmentMallChooseCouponList();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's XML layout params are not applied,
        // hence the InflateParams suppression.
        mView = inflater.inflate(R.layout.fragment_mall_choose_coupon_list, null);
        // The order matters: initView reads mType and mPosition, and bindData attaches mAdapter,
        // so initVariable must run first. The network load starts last, once the list and spinner
        // exist.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallChooseCoupon) getActivity();
        mQueue = mActivity.getRequestQueue();
        mCheckoutItem = mActivity.getCheckoutItem();
        mCheckedCoupon = mActivity.getCheckedCoupon();
        mItems = new ArrayList<>();
        mPosition = getArguments().getInt(ARGS_POSITION, 0);
        // Position 0 maps to Enable and every other value maps to Disable, so a pager with more
        // than two tabs would get several unusable tabs.
        mType = mPosition == 0 ? Type.Enable : Type.Disable;
        mAdapter = new AdapterMallChooseCouponList(mActivity, mType == Type.Enable, this);
    }

    private void initView() {
        swipeCoupons = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_choose_coupon_list);
        swipeCoupons.setColorSchemeResources(R.color.mall_base_red);
        lvCoupons = (ListView) mView.findViewById(R.id.lv_choose_coupon_list);
        lvCoupons.setTag(mPosition);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_choose_coupon_list_empty);
        layEmpty.setText(mType == Type.Enable ? R.string.txt_mall_checkout_choose_coupon_empty_enable
                : R.string.txt_mall_checkout_choose_coupon_empty_disable);
        tvConfirm = mView.findViewById(R.id.tv_choose_coupon_list_confirm);
        // Only the usable tab can confirm a choice; the button is removed from layout on the other
        // tab.
        tvConfirm.setVisibility(mType == Type.Enable ? View.VISIBLE : View.GONE);
    }

    private void initListener() {
        swipeCoupons.setOnRefreshListener(this);
        lvCoupons.setOnItemClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        lvCoupons.setAdapter(mAdapter);
        getDataFromService();
    }

    /**
     * Cart checkouts send the cart id list. Any other checkout sends only the first goods item's
     * id, attribute and count. Both send the store, start 0 and limit 1000, so everything is
     * fetched as one page. listType is 1 for usable and 2 for unusable.
     */
    private void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (mCheckoutItem.type == ActivityMallCheckout.Type.Cart) {
            params.put("type", "cart");
            params.put("cartIdList", mCheckoutItem.goodsCartIds);
        } else {
            // Only index 0 is read, so goodsItems must hold at least one entry here or get(0)
            // throws.
            params.put("goodsId", "" + mCheckoutItem.goodsItems.get(0).goodsId);
            params.put("attributeId", "" + mCheckoutItem.goodsItems.get(0).attributeId);
            params.put("goodsNum", "" + mCheckoutItem.goodsItems.get(0).goodsCount);
        }
        params.put("storeId", String.valueOf(mCheckoutItem.storeId));
        params.put("start", String.valueOf(0));
        params.put("limit", String.valueOf(1000));
        params.put("listType", String.valueOf(mType == Type.Enable ? 1 : 2));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/getUserCouponList",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // Only cn == 0 counts as success. Any other code, or an exception
                            // while parsing, falls through to the failure message below.
                            if (base.cn == 0) {
                                // The list is replaced rather than cleared and refilled, and the
                                // handler reads this field later, after the delay.
                                mItems = ItemCoupon.parserList(base.data);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                    }
                });
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment. The UI updates in handleMessage rely on that being the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems, mCheckedCoupon);
                    swipeCoupons.setRefreshing(false);
                    if (mType == Type.Enable) {
                        // The count goes to the activity so it can show how many coupons each tab
                        // holds.
                        mActivity.setEnableCount(mItems.size());
                    } else {
                        mActivity.setDisableCount(mItems.size());
                    }
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                        lvCoupons.setVisibility(View.GONE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                        lvCoupons.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_GET_DATA_FAIL:
                    // On failure the previously shown list and empty state are left untouched;
                    // only the toast and the stopped spinner change.
                    ToastUtils.show(R.string.toast_network_error);
                    swipeCoupons.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == tvConfirm) {
            // Passes whatever coupon is checked now, which may be the one set through
            // setCurrentCheckedCoupon rather than the one taken at creation.
            mActivity.onConfirmClick(mCheckedCoupon);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemCoupon item = mAdapter.getItem(position);
        // Tapping a row opens the coupon's detail on either tab, independent of the confirm flow.
        ActivityCouponDetail.redirectToActivityUse(mActivity, item.id);
    }

    @Override
    public void onRefresh() {
        // Records when the pull started so the reply can be held until the spinner has shown for
        // the minimum time.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    /**
     * Holds each result until at least 1500 ms after the refresh began. A reply at 400 ms is
     * delayed 1500 − 400 = 1100 ms, and a reply at 2000 ms is sent at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg,
                    defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    /**
     * Only stores the value; the adapter sees it on the next successful load, and the confirm
     * button uses it right away.
     */
    public void setCurrentCheckedCoupon(ItemCoupon checkedCoupon) {
        mCheckedCoupon = checkedCoupon;
    }

    /**
     * Enable marks the tab of usable coupons and Disable the tab of unusable ones.
     */
    enum Type {
        Enable, Disable
    }
}
