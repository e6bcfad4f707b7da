/*
 * Shows the signed-in user's express list in pages of ten, with pull-to-refresh and load-more. On
 * open it shows any reply cached under the user's id, then requests the first page. Every server
 * reply is turned into a Handler message, so the list, the spinner and the footer are updated in
 * handleMessage. A refresh replaces the list and rewrites the cache, while load-more asks the
 * server for items starting at the adapter's current count. Refresh results are held back until
 * 1500 ms have passed since the pull began.
 */
package com.drasavia.yunlehui.activity;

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
import com.drasavia.yunlehui.adapter.AdapterExpressList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemExpress;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 快递列表
 */
public class ActivityExpressList extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener {
    /**
     * Prefix of the cache key; the current user's id is appended, so each user reads and writes a
     * separate cached reply.
     */
    private static final String KEY_EXPRESS_LIST_SAVE_IN_CACHE = "key_express_list_save_in_cache";
    /**
     * Least time, in milliseconds, between a pull to refresh and the message that ends it; see
     * sendMsgDelay.
     */
    private static final int DEFAULT_REFRESH_TIME = 1500;
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;
    /**
     * Page size sent as count; half of it, 5, is the threshold used for setHasMore.
     */
    private static final int DEFAULT_LOAD_MSG_COUNT = 10;

    private Activity mActivity;
    private FooterListView footerLv;
    private RequestQueue mQueue;

    private AdapterExpressList mAdapter;
    /**
     * Holds only the most recently parsed page or cached reply, not the whole list on screen.
     */
    private List<ItemExpress> mItems;
    private SwipeRefreshLayout swipe;

    /**
     * Time of the last pull to refresh; it stays 0 until the first pull, so the initial load is
     * never delayed.
     */
    private long mRefreshTime;
    private View emptyPage;

    public static void redirectToActivity(Context from) {
        Intent intent = new Intent(from, ActivityExpressList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    // A refresh hands the new page to notifyDataSetChange and then checks for the
                    // empty page.
                    mAdapter.notifyDataSetChange(mItems);
                    checkIsEmptyPage();
                    // A page of fewer than 5 items ends paging: 4 items turns it off, while 5 or
                    // 10 keep it on.
                    footerLv.setHasMore(!(mItems.size() < DEFAULT_LOAD_MSG_COUNT / 2));
                    break;
                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    swipe.setRefreshing(false);
                    // Here mItems holds only the page just fetched, which is handed to the
                    // adapter's load-more update.
                    mAdapter.notifyMoreDataChange(mItems);
                    footerLv.setHasMore(!(mItems.size() < DEFAULT_LOAD_MSG_COUNT / 2));
                    break;
                case MSG_LOAD_MORE_FAIL:
                    swipe.setRefreshing(false);
                    // A failed load-more shows no toast; only the footer is marked as failed.
                    footerLv.setLoadError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;

        mQueue = Volley.newRequestQueue(mActivity);

        mAdapter = new AdapterExpressList(mActivity);
    }

    private void initView() {
        footerLv = (FooterListView) findViewById(R.id.footer_lv_express_list);
        emptyPage = findViewById(R.id.ly_empty_page);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_express_list);
        swipe.setColorSchemeResources(R.color.base_blue);
        // Passes the page size 10, the threshold 5, this screen as the load-more listener, and the
        // swipe layout.
        footerLv.initVariable(DEFAULT_LOAD_MSG_COUNT, DEFAULT_LOAD_MSG_COUNT / 2, this, swipe);
    }

    private void initListener() {
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        footerLv.setAdapter(mAdapter);
        // The cache is read first so stored items can show before the first server reply, whose
        // result then goes to notifyDataSetChange.
        getDataFromCache();
        getExpressListFromServer(true);
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(KEY_EXPRESS_LIST_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUser().id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (data != null && data.length() > 0) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(data);
                        mItems = ItemExpress.parserExpressList(itemResponseBase.data);
                        mAdapter.notifyDataSetChange(mItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Starts the spinner whether or not a cached reply was found; the message for the
                // first server reply stops it.
                swipe.setRefreshing(true);
            }
        });
    }

    private void getExpressListFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // A refresh asks from 0, while load-more starts after what the adapter holds, so with 10
        // items shown it sends start 10.
        params.put("start", isRefresh ? String.valueOf(0) : String.valueOf(mAdapter.getCount()));
        params.put("count", String.valueOf(DEFAULT_LOAD_MSG_COUNT));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/express/get-work-user-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemExpress.parserExpressList(itemResponseBase.data);
                        if (isRefresh) {
                            sendMsgDelay(MSG_REFRESH_SUCCESS);
                            // Only a successful refresh overwrites the cache; it stores the raw
                            // reply so getDataFromCache can parse it the same way.
                            DBCacheUtils.getInstance().saveData(KEY_EXPRESS_LIST_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUser().id, response);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        }
                        // Returning here skips the failure messages below; a cn other than 0, or a
                        // JSON error, falls through to them.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isRefresh) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                }
            }
        });
    }

    private void sendMsgDelay(int flag) {
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_REFRESH_TIME) {
            mHandler.sendEmptyMessage(flag);
        } else {
            // Delays by what is left of 1500 ms since the pull, so a reply that arrives 400 ms
            // after the pull is posted 1100 ms later.
            mHandler.sendEmptyMessageDelayed(flag, DEFAULT_REFRESH_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    private void checkIsEmptyPage() {
        // Hides the list and shows the empty page when the adapter has no items, and does the
        // reverse otherwise.
        swipe.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        emptyPage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Recording the start time here lets sendMsgDelay keep the spinner up for at least 1500
        // ms.
        mRefreshTime = System.currentTimeMillis();
        getExpressListFromServer(true);
    }

    @Override
    public void onLoadMore() {
        getExpressListFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Starts another load unless one is already running, so a footer click during loading
        // sends no second request.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerLv.startLoadingMore();
        }
    }
}
