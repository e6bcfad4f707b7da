/*
 * Shows one tab of mall orders as a pull-to-refresh list that loads more pages, for the store
 * given by the arguments or for all stores when the store id is 0. Any cached first page is shown
 * first, and the first page is requested again from the server each time the fragment resumes.
 * Network and cache results replace mItems and then post a message code to mHandler, which updates
 * the adapter, the footer and the empty or error views on the thread that built the fragment.
 * Delete and receive buttons on an item post a request behind a wait dialog and reload the first
 * page on success. onCreateView must run before onResume, because the loader needs the queue and
 * adapter set up there.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderCancel;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderList;
import com.drasavia.yunlehui.mall.adapter.AdapterMallOrderList;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMallOrderList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
                                                               FooterListView.OnLoadMoreListener,
                                                               DialogInterface.OnDismissListener,
                                                               AdapterView.OnItemClickListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_STORE_ID = "args_store_id";

    /**
     * These message codes tell apart a first-page result from a load-more result, and success from
     * failure; the messages carry no data, so the handler reads mItems as the network or cache
     * callback left it.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
    private static final int MSG_GET_MORE_DATA_FAIL = 1004;

    /**
     * The cache key is this prefix, then the store id, the current user id and the tab position,
     * joined by "&". For store 0 and tab 2 the key is the prefix followed by "0&", the user id,
     * "&2", so each user, store and tab has its own cached first page.
     */
    private final String DB_CACHE_MALL_ORDER_LIST = "db_cache_mall_order_list";
    /**
     * Only the requests from handleItemButtonClick are posted with this tag, so onDismiss cancels
     * those requests and not the list loads.
     */
    private final String VOLLEY_TAG = "volley_tag_order_list";

    @SuppressLint("HandlerLeak")
    private Handler mHandler;

    private Dialog dialogWait;
    private View layEmpty, layError;

    private SwipeRefreshLayout swipeOrder;
    private FooterListView lvOrder;

    private ActivityMallOrderList mActivity;
    private View mView;
    private RequestQueue mQueue;
    private AdapterMallOrderList mAdapter;
    private List<ItemOrder> mItems;
    private int mPosition;
    private int mStoreId;
    /**
     * This stays 0 until a pull-to-refresh or a footer click sets it. Loads from the cache or from
     * onResume before then count as long past the 1.5 second minimum and are posted at once.
     */
    private long mRefreshStartTime; // 记录页面刷新开始的时间
    /**
     * The page size is used as the request "limit", is given to the footer list, and sets the
     * has-more threshold.
     */
    private int mDefaultLoadCount = 20; // 默认每次加载的数量

    public FragmentMallOrderList() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // so UI updates run there whichever thread the callbacks ran on.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_GET_DATA_SUCCESS:
                        mAdapter.notifyDataSetChanged(mItems);
                        swipeOrder.setRefreshing(false);
                        checkStatus(true);
                        break;

                    case MSG_GET_DATA_FAIL:
                        swipeOrder.setRefreshing(false);
                        checkStatus(false);
                        break;

                    case MSG_GET_MORE_DATA_SUCCESS:
                        swipeOrder.setRefreshing(false);
                        // At this point mItems holds only the page just returned. More pages are
                        // assumed only when that page has more than half the page size, so 15
                        // items gives true and 10 items gives false.
                        lvOrder.setHasMore(mItems.size() > mDefaultLoadCount / 2);
                        mAdapter.notifyDataSetChangedMore(mItems);
                        break;

                    case MSG_GET_MORE_DATA_FAIL:
                        swipeOrder.setRefreshing(false);
                        lvOrder.setLoadError();
                        break;
                }
            }
        };
    }

    /**
     * The position picks the status filter in getDataFromService. A store id of 0 selects the
     * all-stores endpoint.
     */
    public static FragmentMallOrderList getFragment(int position, int storeId) {
        FragmentMallOrderList fragment = new FragmentMallOrderList();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_POSITION, position);
        bundle.putInt(ARGS_STORE_ID, storeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_order_list, null);
        // initVariable must come first, because initView and bindData read mActivity, mPosition
        // and mAdapter, which it sets.
        initVariable();
        initView();
        initListener();

        bindData();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first page is reloaded on every resume, so changes made on the detail or cancel
        // screens show when the user comes back.
        getDataFromService(false);
    }

    private void initVariable() {
        // The host must be an ActivityMallOrderList, because the cast fails otherwise. The request
        // queue is taken from that activity.
        mActivity = (ActivityMallOrderList) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterMallOrderList(mActivity, new OnItemButtonClickListener());
        mItems = new ArrayList<>();
        mPosition = getArguments().getInt(ARGS_POSITION, 0);
        mStoreId = getArguments().getInt(ARGS_STORE_ID, 0);
    }

    private void initView() {
        swipeOrder = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_order_list);
        swipeOrder.setColorSchemeResources(R.color.mall_base_red);
        lvOrder = (FooterListView) mView.findViewById(R.id.lv_mall_order_list);
        // The fragment registers itself as the load-more listener, and the swipe layout is handed
        // to the list together with the page size.
        lvOrder.initVariable(mDefaultLoadCount, 3, FragmentMallOrderList.this, swipeOrder);
        lvOrder.setTag(mPosition);
        layEmpty = mView.findViewById(R.id.lay_mall_order_list_empty);
        layError = mView.findViewById(R.id.lay_mall_network_error);

        // 等待对话框
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        swipeOrder.setOnRefreshListener(this);
        lvOrder.setOnItemClickListener(this);
    }

    private void bindData() {
        lvOrder.setAdapter(mAdapter);
        getDataFromCache();
    }

    private void getDataFromCache() {
        // A null or empty cache entry, a response with a nonzero cn, or a parse exception leaves
        // the list as it was and sends no message.
        DBCacheUtils.getInstance().getData(DB_CACHE_MALL_ORDER_LIST + mStoreId + "&" + SPUtils.getInstance().getCurrentUserId() + "&" + mPosition, new DBHelper.GetDbData() {
            @Override
            public void getData(String content) {
                if (content != null && !content.isEmpty()) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(content);
                        if (responseBase.cn == 0) {
                            mItems = ItemOrder.parserList(responseBase.data);
                            sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService(final boolean loadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        // Tabs 1 to 4 filter by status 20, 30, 40 and 50. Tab 0 or any other value sends no
        // status, so orders of every status come back.
        switch (mPosition) {
            case 1:
                params.put("status", "20");
                break;

            case 2:
                params.put("status", "30");
                break;

            case 3:
                params.put("status", "40");
                break;

            case 4:
                params.put("status", "50");
                break;
        }

        // Loading more starts at the number of rows already in the adapter. With 40 rows shown the
        // request is start=40, limit=20, and a refresh always starts at 0.
        params.put("start", String.valueOf(loadMore ? mAdapter.getCount() : 0));
        params.put("limit", String.valueOf(mDefaultLoadCount));

        String url = "";
        if (mStoreId == 0) {
            url += Constants.URL_ROOT + "/app/shop/order/getAllOrderList";
        } else {
            url += Constants.URL_ROOT + "/app/shop/order/getStoreOrderList";
            params.put("storeId", String.valueOf(mStoreId));
        }
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
                    if (responseBase.cn == 0) {
                        mItems = ItemOrder.parserList(responseBase.data);
                        // Only first-page responses are cached, so the cache always holds a first
                        // page, which is what getDataFromCache expects.
                        sendHandlerMSGWithDelay(loadMore ? MSG_GET_MORE_DATA_SUCCESS : MSG_GET_DATA_SUCCESS);
                        if (!loadMore) {
                            DBCacheUtils.getInstance().saveData(DB_CACHE_MALL_ORDER_LIST + mStoreId + "&" + SPUtils.getInstance().getCurrentUserId() + "&" + mPosition, response);
                        }
                        // The return skips the failure message below. A nonzero cn or any
                        // exception while parsing falls through to it.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendHandlerMSGWithDelay(loadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }

            @Override
            public void onError(VolleyError error) {
                sendHandlerMSGWithDelay(loadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
            }
        });
    }

    /**
     * On success, an empty list shows the empty layout instead of the list. On failure, the error
     * layout shows only when there is nothing to display, and otherwise the old rows stay and a
     * toast reports the error.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            layError.setVisibility(View.GONE);
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                lvOrder.setVisibility(View.GONE);
            } else {
                layEmpty.setVisibility(View.GONE);
                lvOrder.setVisibility(View.VISIBLE);
            }
        } else {
            if (mItems.size() == 0) {
                layEmpty.setVisibility(View.GONE);
                lvOrder.setVisibility(View.GONE);
                layError.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_mall_network_error);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are subtracted, and positions past the adapter's items, such as a footer
        // row, are ignored.
        int viewPosition = position - lvOrder.getHeaderViewsCount();
        if (viewPosition < mAdapter.getCount()) {
            ActivityMallOrderDetail.redirectToActivity(mActivity, mAdapter.getItem(viewPosition));
        }
    }

    @Override
    public void onRefresh() {
        // Recording the start time makes sendHandlerMSGWithDelay keep the refresh spinner visible
        // for at least 1.5 seconds.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer click also resets the timer before loading more starts, so the retry gets the
        // same minimum load time.
        mRefreshStartTime = System.currentTimeMillis();
        lvOrder.startLoadingMore();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mQueue.cancelAll(VOLLEY_TAG);
    }

    /**
     * Type 0 removes the order and type 1 marks it received. The wait dialog is shown before
     * posting, and it is dismissed in both callbacks.
     */
    private void handleItemButtonClick(int type, ItemOrder item) {
        dialogWait.show();
        String url = Constants.URL_ROOT;
        switch (type) {
            case 0:
                url += "/app/shop/order/remove";
                break;

            case 1:
                url += "/app/shop/order/receive";
                break;
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("orderId", String.valueOf(item.orderId));
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
                    if (responseBase.cn == 0) {
                        // A successful action reloads the first page, so the changed order updates
                        // in, or drops out of, the current tab.
                        getDataFromService(false);
                        ToastUtils.show(R.string.toast_mall_order_list_success);
                    } else {
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_mall_order_list_fail);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_order_list_fail);
            }
        }, VOLLEY_TAG);
    }

    /**
     * These methods receive the button clicks from the adapter. Cancel opens the cancel screen
     * with the order id, while delete and finish go through handleItemButtonClick as types 0 and
     * 1.
     */
    private class OnItemButtonClickListener implements AdapterMallOrderList.OnOrderItemButtonClickListener {

        @Override
        public void cancelItem(ItemOrder item) {
            ActivityMallOrderCancel.redirectToActivity(mActivity, item.orderId);
        }

        @Override
        public void deleteItem(ItemOrder item) {
            handleItemButtonClick(0, item);
        }

        @Override
        public void finishItem(ItemOrder item) {
            handleItemButtonClick(1, item);
        }
    }

    /**
     * 以时间差的方式发送消息
     * 规则：
     * 1. 如果从开始刷新到现在花了小于1.5秒，则还需要等待至1.5秒之后再发送，
     * 2. 如果从刷新到现在时间大于等于1.5秒，则直接发送
     * 也就是说，保证刷新过程的时间长度至少有1.5秒
     */
    private void sendHandlerMSGWithDelay(int msgId) {
        // If a refresh started 400 ms ago, the message is delayed by 1100 ms. If it started 2000
        // ms ago, the message is sent at once.
        int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msgId);
        } else {
            mHandler.sendEmptyMessageDelayed(msgId, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
