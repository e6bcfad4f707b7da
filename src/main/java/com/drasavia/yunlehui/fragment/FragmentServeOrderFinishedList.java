/*
 * Shows a staff member's completed service orders in a pull-to-refresh, paged list. onCreateView
 * first fills the list from a per-user local cache, then onResume and pull-to-refresh fetch the
 * first page from the server, while the footer's load-more fetches the next page starting at the
 * adapter's current row count. Network and cache callbacks only store the parsed page in mItems
 * and post a message. mHandler then updates the refresh spinner, the footer's has-more state and
 * the adapter. A successful first page also replaces the cached response.
 */
package com.drasavia.yunlehui.fragment;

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

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityOrderedDetail;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.adapter.AdapterServeOrderFinishedList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 服务工单 已完成列表
 */
public class FragmentServeOrderFinishedList extends Fragment implements SwipeRefreshLayout
        .OnRefreshListener, AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener {

    private View mView;
    private ActivityServeOrder mActivity;
    private AdapterServeOrderFinishedList mAdapter;
    private FooterListView lvOrders;
    private SwipeRefreshLayout swipe;
    private RequestQueue mQueue;
    private List<ItemOrdered> mItems;
    /**
     * Set only by onRefresh. While it is still 0 (no pull yet), sendHandlerMSGWithDelay sees a
     * huge elapsed time and posts at once.
     */
    private long mRefreshStartTime;

    // 本地数据的Key
    private final String DB_CACHE_KEY = "db_cache_serve_order_progress_list";

    /**
     * Message codes posted by sendHandlerMSGWithDelay and handled by mHandler. The separate
     * load-more pair lets a failed next page mark the footer instead of showing a toast.
     */
    private final int MSG_GET_DATA_SUCCESS = 0x03E9;
    private final int MSG_GET_DATA_FAIL = 0x03EA;
    private final int MSG_GET_MORE_DATA_SUCCESS = 0x03EB;
    private final int MSG_GET_MORE_DATA_FAIL = 0x03EC;

    /**
     * Sent as the limit of every request, and half of it is the has-more threshold in mHandler.
     */
    private int mDefaultLoadCount = 20;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // More pages are assumed when the latest page holds over 10 items. With limit
                    // 20, a page of 15 keeps load-more active, while a page of 10 or fewer ends
                    // paging.
                    lvOrders.setHasMore(mItems.size() > mDefaultLoadCount / 2 ? true : false);
                    // mItems holds only the page just parsed, not the whole list. The refresh path
                    // hands it to notifyDataSetChanged and the load-more path to
                    // notifyDataSetChangedMore.
                    mAdapter.notifyDataSetChanged(mItems);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    lvOrders.setHasMore(mItems.size() > mDefaultLoadCount / 2 ? true : false);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    // A failed next page keeps the rows already shown and lets the footer show its
                    // error state, which a tap then sends to onClickFooter.
                    lvOrders.setLoadError();
                    break;
            }
        }
    };

    public FragmentServeOrderFinishedList() {
    }

    /**
     * The arguments bundle is empty, so the factory only ensures that arguments exist.
     */
    public static FragmentServeOrderFinishedList getFragment() {
        FragmentServeOrderFinishedList fragment = new FragmentServeOrderFinishedList();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_listview_pager, null);

        // The order matters: initView needs the adapter from initVariable, initListener needs the
        // views, and bindData's cache callback touches swipe, lvOrders and mAdapter.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreateView, so cached rows stay
        // visible until the server's first page replaces them.
        getDataFromService(false);
    }

    private void initVariable() {
        // The host must be ActivityServeOrder, or this cast throws ClassCastException. Every
        // request goes through that activity's request queue.
        mActivity = (ActivityServeOrder) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterServeOrderFinishedList(mActivity);
        mItems = new ArrayList<ItemOrdered>();
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_pager);
        swipe.setColorSchemeResources(R.color.base_blue);

        lvOrders = (FooterListView) mView.findViewById(R.id.lv_pager);
        lvOrders.setTag(2);
        lvOrders.initVariable(mDefaultLoadCount, 3, this, swipe);
        lvOrders.setAdapter(mAdapter);
    }

    private void initListener() {
        lvOrders.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    // 从本地缓存中获取数据
    private void getDataFromCache() {
        // The user id is appended, so each account has its own entry: user 57 reads
        // "db_cache_serve_order_progress_list57", and a missing id falls back to 0. Null or empty
        // data is skipped and a parse failure is only printed, so a cache miss posts nothing.
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + (SPUtils.getInstance().getInt("user_id", 0)),
                new DBHelper.GetDbData() {
                    @Override
                    public void getData(String data) {
                        if ((data != null) && !data.isEmpty()) {
                            try {
                                ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                                mItems = ItemOrdered.parserOrderedList(base.data);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void getDataFromService(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // A refresh starts at 0. Load-more starts at the adapter's row count, so 20 rows shown
        // gives start=20 with limit 20.
        params.put("start", (isLoadMore ? mAdapter.getCount() : 0) + "");
        params.put("limit", "" + mDefaultLoadCount);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/formrecord/staff-get-done-order-list", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // Only cn 0 counts as success. Any other code, or an exception while
                            // parsing, falls through to the failure message below.
                            if (base.cn == 0) {
                                mItems = ItemOrdered.parserOrderedList(base.data);

                                if (isLoadMore) {
                                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                                } else {
                                    sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                    // Only first-page responses are cached. They are stored raw,
                                    // so getDataFromCache can parse them the same way.
                                    DBCacheUtils.getInstance().saveData(DB_CACHE_KEY
                                            + (SPUtils.getInstance().getInt("user_id", 0)), response);
                                }
                                // Returning here skips the failure message sent after the try
                                // block.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Marks the pull so that even a fast response keeps the spinner visible for the minimum
        // time in sendHandlerMSGWithDelay.
        mRefreshStartTime = System.currentTimeMillis();

        getDataFromService(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityOrderedDetail.redirectToActivity(mActivity, mAdapter.getItem(position),
                ActivityOrderedDetail.Type.Staff);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Taps are ignored while a load is running, which avoids a duplicate next-page request.
        if (status != FooterListView.FooterStatus.LOADING) {
            lvOrders.startLoadingMore();
        }
    }

    // 距上次刷新不足1.5秒时延迟发送消息
    private void sendHandlerMSGWithDelay(int msg) {
        // Pads the wait to 1.5 s from the last pull. A response 400 ms after the pull is posted
        // 1100 ms later, while one 2000 ms after is posted at once. Exactly 1500 ms takes the
        // delayed branch with a delay of 0.
        final int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, (defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime)));
        }
    }
}
