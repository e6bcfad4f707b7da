/*
 * Shows a paged list of records for one card id passed in the launching intent, filling it first
 * from a local cache entry keyed by that id and then from the server. onResume and pull-to-refresh
 * request the first page, and the list footer asks for further pages starting at the adapter's
 * current row count. Network callbacks never touch views directly: they store the parsed page in
 * mItems and post a message code to mHandler, whose handleMessage updates adapter, footer, spinner
 * and empty page. Only a successful first page is written back to the cache.
 */
package com.drasavia.yunlehui.activity;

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
import com.drasavia.yunlehui.adapter.AdapterCardRecordList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemCardRecord;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

public class ActivityCardRecordList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, FooterListView.OnLoadMoreListener{

    /**
     * Message codes for mHandler; first-page and load-more outcomes use separate codes so the
     * handler knows whether to replace or append rows and which progress indicator to reset.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MODE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MODE_DATA_FAIL = 24;
    private final int MSG_NETWORK_BREAK = 500;

    private final static  String INTENT_CARD_ID = "intent_card_id";
    /**
     * The card id is appended to this prefix, so each card keeps its own cached first page.
     */
    private final static  String DB_CACHE_KEY = "card_record_list_cache_key";
    /**
     * Page size sent as "count"; half of it (15) is also the threshold the handler uses to decide
     * whether more pages may exist.
     */
    private int mDefaultLoadNumber = 30;
    private Activity mActivity;
    private RequestQueue mQueue;
    /**
     * Set only by onRefresh, so it stays 0 until the first pull-to-refresh and until then
     * sendHandlerMSGWithDelay posts at once.
     */
    private long mRefreshStartTime;
    private int mCardId;
    private View layBack;
    private SwipeRefreshLayout swipeRecord;
    private FooterListView lvRecord;
    private EmptyPage layEmpty;
    private AdapterCardRecordList mAdapter;
    /**
     * Holds only the most recently parsed page, not the whole list; the handler passes it to the
     * adapter to replace or append.
     */
    private List<ItemCardRecord> mItems;


    /**
     * FLAG_ACTIVITY_NEW_TASK allows callers to start this screen from a non-Activity context.
     */
    public static void redirectToActivity(Context context, int cardId) {
        Intent intent = new Intent(context, ActivityCardRecordList.class);
        intent.putExtra(INTENT_CARD_ID, cardId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_record_list);
        // initVariable must come before initView, which attaches mAdapter, and bindData last,
        // because the cache callback writes into that adapter.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the first page is fetched again each time; the
        // cache load from onCreate gives something to show meanwhile.
        getDataFromService(false);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers so queued requests are not processed after the
        // activity is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCardRecordList(mActivity);
        // Falls back to 0 when the extra is missing, and that 0 is then sent as cardId and used in
        // the cache key.
        mCardId = getIntent().getIntExtra(INTENT_CARD_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        swipeRecord = (SwipeRefreshLayout) findViewById(R.id.swipe_card_record_list);
        swipeRecord.setColorSchemeResources(R.color.base_blue);
        lvRecord = (FooterListView) findViewById(R.id.lv_card_record_list);
        lvRecord.initVariable(mDefaultLoadNumber, 3,
                this, swipeRecord);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        lvRecord.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeRecord.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper; every
     * view update from a network callback goes through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // A page larger than half the page size is taken to mean more may follow: with
                    // 30 per page, 16 rows enables load more, 15 or fewer disables it.
                    lvRecord.setHasMore(mItems.size() > (mDefaultLoadNumber / 2));
                    swipeRecord.setRefreshing(false);
                    // The empty page is toggled only here, after a server first page; the cache
                    // and load-more paths leave visibility as it was.
                    if (mAdapter.getCount() == 0) {
                        lvRecord.setVisibility(View.GONE);
                        layEmpty.setVisibility(View.VISIBLE);
                    } else {
                        lvRecord.setVisibility(View.VISIBLE);
                        layEmpty.setVisibility(View.GONE);
                    }
                    break;
                case MSG_LOAD_MODE_DATA_SUCCESS:
                    // Appends rather than replaces, and leaves the refresh spinner alone because
                    // load more is shown by the footer.
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    lvRecord.setHasMore(mItems.size() > (mDefaultLoadNumber / 2));
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeRecord.setRefreshing(false);
                    break;
                case MSG_LOAD_MODE_DATA_FAIL:
                    lvRecord.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeRecord.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mCardId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache entry leaves the adapter empty, and any parsing
                // exception is printed and ignored.
                if (data!=null && !data.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        if (base.cn == 0) {
                            mItems = ItemCardRecord.parserList(base.data);
                            mAdapter.notifyDataSetChanged(mItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    private void getDataFromService(final boolean isLoadMore) {
        // Offline, no request is made; the handler only shows the network-break toast and stops
        // the swipe spinner, without touching the footer.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            // A first page always starts at 0; load more starts after the rows already shown, e.g.
            // 30 rows in the adapter gives start=30.
            params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
            params.put("count", mDefaultLoadNumber+"");
            params.put("cardId", String.valueOf(mCardId));

            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/get-behalf-consum-record-list", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                        if (base.cn == 0) {
                            mItems = ItemCardRecord.parserList(base.data);
                            // The first page goes through the minimum delay so a pull-to-refresh
                            // spinner shows for at least 1500 ms, and the raw response text is
                            // cached for the next launch.
                            if (!isLoadMore) {
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                                DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mCardId, response);
                            } else {
                                mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_SUCCESS);
                            }
                            // Returning skips the failure message below, which is reached for a
                            // nonzero cn or any parsing exception.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MODE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
                }

                @Override
                public void onError(VolleyError error) {
                    sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MODE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
                }
            });
        }
    }


    @Override
    public void onRefresh() {
        // Recorded before the request so the delay is measured from the start of this refresh.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }


    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer retry is refused while offline; otherwise the footer is put back into its
        // loading state.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            lvRecord.startLoadingMore();
        }
    }

    // Delivers the message no earlier than 1500 ms after the last refresh started.
    private void sendHandlerMSGWithDelay(int msg) {
        int mDefaultLoadTime = 1500;
        // Example: a refresh started 400 ms ago gets the message after 1500 - 400 = 1100 ms; one
        // started 2000 ms ago gets it at once.
        if ((System.currentTimeMillis() - mRefreshStartTime) > mDefaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime -
                    (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
