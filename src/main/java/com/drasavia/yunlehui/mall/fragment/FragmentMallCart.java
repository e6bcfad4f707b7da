/*
 * Shows one store's shopping cart in a pull-to-refresh list, loads it from the server, and lets
 * the user change item counts, delete items, choose items and start checkout. Each network reply
 * is turned into a Handler message, and handleMessage updates the list, spinner, wait dialog and
 * visible layout on the thread that built the fragment. Before a reload, the keys of unchecked
 * items are saved, then applied to the fresh list so the user's choices survive a refresh. The
 * adapter reports every selection or count change back through onTotalDataChange and
 * onCountChange, which update the checkout bar and send count changes to the server.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallCheckout;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.mall.adapter.AdapterMallCart;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * The fragment is its own listener for refresh, scroll, clicks, long clicks and adapter callbacks,
 * so the handlers below tell sources apart by comparing the view reference.
 */
public class FragmentMallCart extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        View.OnClickListener,
        AdapterMallCart.OnCartItemChangeListener,
        AdapterView.OnItemLongClickListener {

    // View
    private View mView;
    private View layBack;
    private TextView tvTitle;
    private SwipeRefreshLayout swipeCart;
    private ListView lvCart;
    private View layEmpty;
    private View layError;
    private View layCheckout;
    private ImageView ivChooseAll;
    private TextView tvCount;
    private TextView tvTotalPrice;
    private TextView tvCheckout;

    // Data
    private Activity mActivity;
    private RequestQueue mQueue;
    private AdapterMallCart mAdapter;
    private List<ItemCart> mItems;
    /**
     * Keys have the form goodsId&attributeId, for example "1&1". A goods with two attributes
     * therefore gives two separate keys.
     */
    private HashSet<String> mNotCheckedGoodsIds;
    private int mStoreId;
    /**
     * Starts true and is then overwritten by the adapter's report in onTotalDataChange, so the
     * choose-all icon follows the adapter's view of the selection.
     */
    private boolean mIsChosenAll = true;
    /**
     * Stays 0 until a refresh or retry starts, so the initial load's result is posted with no
     * extra delay.
     */
    private long mRefreshStartTime;
    /**
     * Set when the delete dialog opens. The single reused dialog reads it at confirm time, so it
     * always deletes the item that was long-pressed last.
     */
    private int mDeletePosition;

    // Dialog
    private Dialog dialogDelete;
    private Dialog dialogWait;

    // HandlerMessageWhat
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_DELETE_ITEM = 1005;
    private static final int MSG_DELETE_FAIL = 1006;

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every branch dismisses the wait dialog where one was shown. Only the load branches
            // stop the swipe spinner.
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeCart.setRefreshing(false);
                    dialogWait.dismiss();
                    checkStatus(true);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipeCart.setRefreshing(false);
                    dialogWait.dismiss();
                    checkStatus(false);
                    break;

                case MSG_DELETE_ITEM:
                    ToastUtils.show(R.string.toast_mall_cart_item_delete_success);
                    // The row is removed from the adapter directly, without a reload, and
                    // checkStatus then switches to the empty layout if nothing is left.
                    mAdapter.removeItem(mDeletePosition);
                    dialogWait.dismiss();
                    checkStatus(true);
                    break;

                case MSG_DELETE_FAIL:
                    ToastUtils.show(R.string.toast_mall_cart_item_delete_fail);
                    dialogWait.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Key under which getFragment stores the store id. initVariable reads it back.
     */
    private static final String ARGS_STORE_ID = "args_store_id";

    /**
     * Use this factory rather than the constructor, because initVariable reads the store id from
     * the arguments set here and would otherwise get no arguments.
     */
    public static FragmentMallCart getFragment(int storeId) {
        FragmentMallCart fragment = new FragmentMallCart();
        Bundle args = new Bundle();
        args.putInt(ARGS_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_cart, null);
        // Order matters. The variables must exist before initView builds the wait dialog and sets
        // the adapter, listeners need the views, and bindData shows the dialog and starts the
        // first load.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallCart(mActivity, this);
        mItems = new ArrayList<ItemCart>();
        mNotCheckedGoodsIds = new HashSet<String>();
        mStoreId = getArguments().getInt(ARGS_STORE_ID);
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        tvTitle = (TextView) mView.findViewById(R.id.tv_title);
        swipeCart = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_cart);
        swipeCart.setColorSchemeResources(R.color.mall_base_red);
        lvCart = (ListView) mView.findViewById(R.id.lv_mall_cart);
        layEmpty = mView.findViewById(R.id.lay_mall_cart_empty);
        layError = mView.findViewById(R.id.lay_mall_network_error);
        layCheckout = mView.findViewById(R.id.lay_mall_cart_checkout);
        ivChooseAll = (ImageView) mView.findViewById(R.id.iv_mall_cart_choose_all);
        tvCount = (TextView) mView.findViewById(R.id.tv_mall_cart_count);
        tvTotalPrice = (TextView) mView.findViewById(R.id.tv_mall_cart_total_price);
        tvCheckout = (TextView) mView.findViewById(R.id.tv_mall_cart_checkout);
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
        lvCart.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeCart.setOnRefreshListener(this);
        lvCart.setOnScrollListener(this);
        lvCart.setOnItemLongClickListener(this);
        ivChooseAll.setOnClickListener(this);
        tvCheckout.setOnClickListener(this);
        layError.setOnClickListener(this);
        layEmpty.setOnClickListener(this);
    }

    private void bindData() {
        // The title turns the mall red only when the fragment is hosted by ActivityMallHome. Other
        // hosts get a fixed color.
        if (mActivity instanceof ActivityMallHome) {
            tvTitle.setTextColor(getResources().getColor(R.color.mall_base_red));
        } else {
            tvTitle.setTextColor(Color.parseColor("#333333"));
        }
        dialogWait.show();
        getDataFromService();
    }

    /**
     * On success the layout follows the list: an empty cart shows the empty layout and hides the
     * list and checkout bar. On failure the error layout replaces everything only when no items
     * are loaded yet; otherwise the old list stays and a toast reports the network error.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvCart.setVisibility(View.GONE);
                layCheckout.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvCart.setVisibility(View.VISIBLE);
                layCheckout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvCart.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
                layCheckout.setVisibility(View.GONE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    /**
     *  http://localhost:8080/yunpan/app/shop/cart/getStoreCartList
     POST UTF-8

     storeId 门店id

     test data : storeId=1

     {
     "cn": 0,
     "message": "成功",
     "data": {
     "storeName": "测试门店",
     "storeId": 1,
     "items": [
     {
     "cartId": 8,
     "goodsId": 1,
     "attributeId": 1,
     "isInvoice": 0,
     "isCompany": 0,
     "companyStore": 0,
     "goodsCount": 2,
     "insertTime": 1488354244333,
     "goodsImageUrl": "/images/upload/20172/149189659336279.jpg",
     "serverIp": "192.168.0.53",
     "goodsPrice": 150,
     "goodsName": "测试商品1",
     "qrCode": "/images/upload/lehui0107/qrcode/10000033.jpg",
     "vipPrice": 135,
     "attributeName": "属性一 50 ~ 数量一",
     "isInvoiceName": "无",
     "storeId": 1,
     "storeName": "测试门店"
     }
     ]
     }
     }
     */
    public void getDataFromService() {
        // This must run before mItems is replaced, because it reads the checked flags from the
        // adapter's current rows.
        recordNotCheckedGoodsIds();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/cart/getStoreCartList", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // Only cn 0 counts as success. Any other code, or an exception while parsing,
                    // falls through to the fail message.
                    if (base.cn == 0) {
                        mItems = ItemCart.parserList(base.data, mStoreId);
                        // Restores the user's unchecked choices on the newly parsed items before
                        // the adapter sees them.
                        handlerCheckedGoods(mItems);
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

    private void recordNotCheckedGoodsIds() {
        mNotCheckedGoodsIds.clear();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ItemCart item = mAdapter.getItem(i);
            // Items are matched by goods and attribute, not by cart id, so a choice still applies
            // if the cart row is recreated with the same goods.
            if (!item.isChecked) mNotCheckedGoodsIds.add(mAdapter.getItem(i).goodsId + "&" + mAdapter.getItem(i).attributeId);
        }
    }

    /**
     * For every saved key, every item with that key is set to unchecked. Items without a matching
     * key keep the checked state the parser gave them.
     */
    private void handlerCheckedGoods(List<ItemCart> items) {
        for (String id : mNotCheckedGoodsIds) {
            for (ItemCart item : items) {
                if ((item.goodsId + "&" + item.attributeId).equals(id)) item.isChecked = false;
            }
        }
    }

    private void showDeleteDialog(int position) {
        mDeletePosition = position;
        // The confirm dialog is built once and reused. Its confirm action calls
        // deleteCartGoodsFromService, which reads mDeletePosition at that moment.
        if (dialogDelete == null) {
            dialogDelete = DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_cart_item_delete_title), getString(R.string.txt_mall_cart_item_delete_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onConfirm() {
                    deleteCartGoodsFromService();
                }

                @Override
                public void onCancel() {

                }
            });
        }
        dialogDelete.show();
    }

    /**
     *  http://localhost:8080/yunpan/app/shop/cart/remove
     POST UTF-8

     cartIdList 缓存编号列表（JSON），格式：[1,2,3,4,5]

     test data : cartIdList=[1,2]

     {
     "cn": 0,
     "message": "成功"
     }
     */
    private void deleteCartGoodsFromService() {
        // The list position is read from mItems and later removed from the adapter by the same
        // index, so both must list the rows in the same order.
        if (dialogWait == null) dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Only the one long-pressed cart id is sent. For cartId 8 the parameter is the plain
        // string "8".
        params.put("cartIdList", "" + mItems.get(mDeletePosition).cartId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/cart/remove", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        sendHandlerMSGWithDelay(MSG_DELETE_ITEM);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendHandlerMSGWithDelay(MSG_DELETE_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                // A network error posts the fail message at once, without the minimum-delay logic.
                mHandler.sendEmptyMessage(MSG_DELETE_FAIL);
            }
        });
    }

    /**
     * URL : http://localhost:8080/yunpan/app/shop/buy/stepOne
     METHOD : POST
     CHARSET : UTF-8

     {PARAM}
     type 类型：cart 购物车，single 单条直接购买
     storeId 店铺ID

     {CART} 购物车类型
     cartIdList 缓存编号列表（JSON），格式：[1,2,3,4,5]

     {SINGLE} 单条购买类型
     goodsId 商品ID
     attributeId 属性ID
     goodsCount 商品数量
     testcode

     {type=single, storeId=1, attributeId=1, goodsCount=2, goodsId=1}

     testcode

     {type=cart, storeId=1, cartIdList=[1,2,3,4,5]}
     {
     "cn": 0,
     "message": "成功",
     "data": {
     "addressId": 1,
     "addressAll": "北京北京市昌平区动物园",
     "storeName": "fi32",
     "storeTime": "全天",
     "storeId": 23,
     "storeLongitude": "116.44",
     "storeLatitude": "39.91",
     "storeAddress": "北京北京市昌平区动物园",
     "summaryPayPrice": 150,
     "summaryPayPoint": 0,
     "summaryPayCoupon": 0,
     "storeActivitys": [],
     "items": [
     {
     "goodsId": 1,
     "goodsName": "我的商品",
     "goodsImageUrl": "/images/upload/20172/149189659336279.jpg",
     "goodsCount": 1,
     "attributeId": 1,
     "attributeName": "标准 250 ~",
     "goodsPrice": 150,
     "goodsPoint": 0,
     "orderId": 0,
     "detailId": 23,
     "storeId": 23,
     "buyerId": 2,
     "sellerId": 2,
     "userShareId": 0,
     "userRefereesId": 2,
     "paymentType": 0,
     "payPrice": 135,
     "payCoupon": 0,
     "payPoint": 0,
     "status": 0,
     "address": "北京北京市昌平区动物园",
     "longitude": "116.44",
     "latitude": "39.91",
     "insertBuyCard": 0,
     "unboundCount": 0,
     "cutOffPaymentRate": 10,
     "isUseCoupon": 0,
     "isUsePoint": 0
     }
     ]
     }
     }
     */
    private void getCheckoutDataFromService() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The store id comes from the first item, so this runs only with a non-empty list. The
        // checkout button sits in the checkout bar, which checkStatus hides when the cart is
        // empty.
        params.put("storeId", "" + mItems.get(0).storeId);
        params.put("type", "cart");
        String cartIds = "";
        for (ItemCart item : mItems) {
            // Builds the list of checked cart ids. With cart ids 8 and 9 checked this gives
            // "8,9,".
            if (item.isChecked) cartIds += item.cartId + ",";
        }
        params.put("cartIdList", cartIds);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/buy/stepOne", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    dialogWait.dismiss();
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        ItemCheckout itemCheckout = ItemCheckout.parser(base.data, mItems.get(0).storeId);
                        // The request parameters go along with the checkout data so the next
                        // screen can reuse them.
                        itemCheckout.stepOneParams = params;
                        // An addressId of 0 sends the user to create an address first. Any other
                        // id opens the checkout screen directly.
                        if (itemCheckout.addressId == 0) {
                            ActivityMallAddressDetail.redirectToActivityCreateForCheckoutFromCart(mActivity, itemCheckout);
                        } else {
                            ActivityMallCheckout.redirectToActivityCart(mActivity, itemCheckout);
                        }
                    } else {
                        // When the server rejects the checkout, its message is shown and the cart
                        // is reloaded so the list matches the server again.
                        ToastUtils.show(base.message);
                        getDataFromService();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            mActivity.finish();
        } else if (v == ivChooseAll) {
            // Flips the local flag and lets the adapter apply it to every row. The final state is
            // then reported back through onTotalDataChange.
            mIsChosenAll = !mIsChosenAll;
            mAdapter.setChooseAll(mIsChosenAll);
        } else if (v == tvCheckout) {
            getCheckoutDataFromService();
        } else if (v == layError || v == layEmpty) {
            // Retrying from the error or empty layout shows the swipe spinner and records a start
            // time, so the result is held for at least the minimum load time.
            swipeCart.setRefreshing(true);
            mRefreshStartTime = System.currentTimeMillis();
            getDataFromService();
        }
    }

    @Override
    public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    /**
     * Called by the adapter whenever the selection or counts change. It syncs the choose-all icon,
     * total, count label and checkout button with the adapter's totals.
     */
    @Override
    public void onTotalDataChange(int totalGoodsCount, int currentCount, double currentPrice, boolean isChosenAll) {
        mIsChosenAll = isChosenAll;
        ivChooseAll.setImageResource(mIsChosenAll ? R.drawable.ic_mall_cart_item_checked : R.drawable.ic_mall_cart_item_not_checked);
        // The "#.##" pattern keeps up to two decimals and drops trailing zeros. For example, 135.0
        // shows as "￥135" and 150.5 as "￥150.5".
        tvTotalPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(currentPrice)));
        tvCount.setText("全选( " + currentCount + " )");
        // Checkout is possible only when at least one item is chosen.
        tvCheckout.setEnabled(currentCount > 0);
        if (mActivity instanceof ActivityMallHome) {
            // Only the home activity keeps a cart badge. The total goods count is saved for this
            // store, and the badge is then refreshed.
            ItemCart.saveCartGoodsCount(mStoreId, totalGoodsCount);
            ((ActivityMallHome) mActivity).refreshCartCount();
        }
    }

    /**
     *  http://localhost:8080/yunpan/app/shop/cart/changeNum
     POST UTF-8

     cartId 缓存编号
     num 商品数量

     test data : cartId=1&num=2

     {
     "cn": 0,
     "message": "成功"
     }
     */
    @Override
    public void onCountChange(int position) {
        // The adapter has already changed goodsCount on the item, so the new value is what gets
        // sent. On failure, reverseLastCount puts the old value back.
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        ItemCart item = mAdapter.getItem(position);
        params.put("cartId", "" + item.cartId);
        params.put("num", "" + item.goodsCount);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/cart/changeNum", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // If the server refuses, the local count is reverted and the server's message
                    // shown. In both cases the cart is reloaded so counts and totals come from the
                    // server.
                    if (base.cn != 0) {
                        mAdapter.reverseLastCount();
                        ToastUtils.show(base.message);
                    }
                    getDataFromService();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show("数量修改失败");
                    mAdapter.reverseLastCount();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show("数量修改失败");
                mAdapter.reverseLastCount();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog(position);
        // Returning false leaves the long press unconsumed by this listener.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The swipe-to-refresh gesture is allowed only while the list is at its very top, that is,
        // the first item is visible and its top sits at the list's top padding. Otherwise pulling
        // would refresh while scrolling up mid-list.
        if (swipeCart != null) {
            View firstView = view.getChildAt(firstVisibleItem);
            if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == lvCart.getPaddingTop())) {
                swipeCart.setEnabled(true);
            } else {
                swipeCart.setEnabled(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the request queue that initVariable created for this fragment once its views are
        // destroyed.
        mQueue.stop();
    }

    // Delivers the message no earlier than 1.5 seconds after the refresh started
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        // Worked example: if the refresh began 1000 ms ago, the message is delayed by 500 ms. If
        // 2000 ms have passed, it is sent at once.
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
    
}
