/*
 * Lists the user's prepaid-card billing records with pull-to-refresh and paged loading. On create
 * it shows any cached first page stored under the user's id. Each onResume and each
 * pull-to-refresh fetch the first page from the server and cache the raw response, while load-more
 * asks for the next page starting at the adapter's count. Network and cache callbacks only post
 * message codes through sendHandlerMSGWithDelay, and mHandler then updates the adapter, footer and
 * refresh spinner. The delay keeps the spinner up for at least 1.5 seconds after a pull-to-refresh
 * starts.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallPrepaidRecord;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRecord;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

public class ActivityMallPrepaidCardRecord extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FooterListView.OnLoadMoreListener {
    private Activity mActivity;
    private View layBack;
    private SwipeRefreshLayout swipeRecords;
    private FooterListView lvRecords;
    private AdapterMallPrepaidRecord mAdapter;
    private List<ItemPrepaidCardRecord> mItems;
    private RequestQueue mQueue;
    /**
     * Set only when a pull-to-refresh starts; while it is 0 the elapsed time is huge, so messages
     * are sent at once.
     */
    private long mRefreshStartTime;
    /**
     * Message codes that mHandler dispatches on; they must stay distinct from each other.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private final int MSG_NETWORK_BREAK = 500;
    /**
     * The user id is appended to this prefix, so each account reads and writes its own cached
     * first page.
     */
    private final String DB_CACHE_KEY = "db_cache_prepaid_card_record";
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    // mItems holds only the most recently parsed page, not the whole list.
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed when a page returns more than half the limit: with
                    // 30, a page of 16 or more items enables load-more, and 15 or fewer disables
                    // it.
                    lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    swipeRecords.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeRecords.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Appends the newly loaded page to the rows the adapter already shows.
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Puts the footer into its error state; tapping it then goes through
                    // onClickFooter.
                    lvRecords.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeRecords.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Page size, used both as the request limit and by the footer list. The handler reads it only
     * when a message arrives, so its position after the handler does not matter.
     */
    private int mDefaultLoadNumber = 30;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMallPrepaidCardRecord.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_prepaid_card_record);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the cached rows
        // are soon replaced by fresh data.
        getDataFromService(false);
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMallPrepaidRecord(mActivity);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        swipeRecords = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_prepaid_card_record);
        swipeRecords.setColorSchemeResources(R.color.base_blue);
        lvRecords = (FooterListView) findViewById(R.id.lv_mall_prepaid_card_record);
        // The footer list takes the page size, this activity as its load-more listener, and the
        // refresh layout.
        lvRecords.initVariable(mDefaultLoadNumber, 3, this, swipeRecords);
        lvRecords.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeRecords.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    private void getDataFromCache() {
        // The lookup key is the prefix plus the stored user id, with 0 as the fallback when no id
        // is saved.
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache and any parse error are ignored, so the screen simply
                // waits for the network load.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        if (base.cn == 0) {
                            mItems = ItemPrepaidCardRecord.parserList(base.data);
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            // A fresh load always starts at offset 0. Load-more starts at the adapter's row count,
            // so with 30 rows shown the next request asks for rows from 30.
            params.put("start", "0");
        } else {
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("limit", "" + mDefaultLoadNumber);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/bill/detail", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemPrepaidCardRecord.parserList(base.data);
                        if (!isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                            // Only first-page responses are cached, and they are stored raw, so
                            // getDataFromCache parses them the same way as a live reply.
                            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), response);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        // Returning here skips the failure messages below, which are reached only
                        // when cn is non-zero or parsing throws.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Records when the refresh started, so sendHandlerMSGWithDelay can hold the spinner for
        // its minimum time.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        //如果网络未连接，就提示用户网络连接问题
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            lvRecords.startLoadingMore();
        }
    }

    /**
     * Waits out whatever remains of 1500 ms since the last pull-to-refresh started. A reply 400 ms
     * after the start is delayed by 1100 ms, while a reply after 2000 ms is handled at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;// minimum time since the refresh started before the message is handled
        if ((System.currentTimeMillis() - mRefreshStartTime) > defaultLoadTime) mHandler.sendEmptyMessage(msg);
        else
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
    }
}
