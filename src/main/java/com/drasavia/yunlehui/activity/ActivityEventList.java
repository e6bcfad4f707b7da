/*
 * Shows a pull-to-refresh, paged list of events, either for the current community or for one
 * merchant service, chosen by the ids in the launching intent. initVariable picks the request URL
 * and a cache key from those extras. bindData then shows the cached JSON at once and requests the
 * first page. The network callbacks post messages to mHandler, which updates the adapter, the
 * empty view, the footer's has-more flag and the refresh spinner. Scrolling to or tapping the list
 * footer fetches the next page, starting at the adapter's current count.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListEvent;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemHomeEvent;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityEventList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener {

    private Activity mActivity;
    private List<ItemHomeEvent> mItems;

    private View layBack;
    private View layEmpty;
    private SwipeRefreshLayout swipeContent;
    private FooterListView lvEvent;
    private AdapterListEvent mAdapter;


    /**
     * Extra keys written by redirectToActivity and read back in initVariable and for the adapter
     * type.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
    private static final String INTENT_TITLE = "intent_title";

    private String mPostUrl;
    private static final String DB_CACHE_KEY = "event_list";
    /**
     * Built in initVariable from the current garden id, plus both merchant ids in merchant mode.
     * It is read by getDataFromCache and overwritten after each successful first-page load.
     */
    private String mDbCacheKey;
    private int mMerchantId;
    private int mMerchantServiceId;

    //网络请求
    private RequestQueue mQueue;
    /**
     * Set when a first-page request starts; sendHandlerMSGWithDelay measures the minimum spinner
     * time from it.
     */
    private long mRefreshStartTime;

    //消息模块
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private final int MSG_NETWORK_BREAK = 500;
    private final int MSG_SHOW_SWIPE = 234;
    /**
     * Page size sent with every request and handed to FooterListView; half of it is also the
     * threshold for deciding whether more pages exist.
     */
    private int mDefaultLoadNumber = 20;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // A page shorter than half the page size means no more pages. With 20, a
                    // 9-item page gives 10 > 9, so hasMore is false; a 10-item page leaves it
                    // true.
                    lvEvent.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                    }
                    swipeContent.setRefreshing(false);
                    break;

                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeContent.setRefreshing(false);
                    break;

                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // After a load-more, mItems holds only the page just fetched, so hasMore here
                    // is judged on that page's size alone.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    lvEvent.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
                    break;

                case MSG_LOAD_MORE_DATA_FAIL:
                    // Leaves the footer in its error state; tapping it goes through onClickFooter
                    // to retry.
                    lvEvent.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeContent.setRefreshing(false);
                    break;

                case MSG_SHOW_SWIPE:
                    swipeContent.setRefreshing(true);
                    break;
            }
            super.handleMessage(msg);

        }
    };

    /**
     * Passes zero ids and a null title, which selects the community list and keeps the layout's
     * own title.
     */
    public static void redirectToActivity(Context context) {
        redirectToActivity(context, 0, 0, null, 0);
    }

    public static void redirectToActivity(Context context, int merchantId, int merchantServiceId, String title, int type) {
        Intent intent = new Intent(context, ActivityEventList.class);
        // NEW_TASK lets callers start the screen from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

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
        // The type extra only configures the adapter; it defaults to 0 when absent.
        mAdapter = new AdapterListEvent(mActivity, getIntent().getIntExtra(INTENT_TYPE, 0));
        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
        String title = getIntent().getStringExtra(INTENT_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }
        // Merchant mode needs both ids non-zero, since the product is zero if either one is. The
        // same test is repeated in both request builders.
        if (mMerchantId * mMerchantServiceId != 0) {
            // For example, garden 5, merchant 7 and service 3 give "event_list5-7-3". In community
            // mode the key would be "event_list5".
            mDbCacheKey = DB_CACHE_KEY + SPUtils.getInstance().getCurrentGarden().id + "-" + mMerchantId + "-" + mMerchantServiceId;
            mPostUrl = Constants.URL_ROOT + "/app/merchant/service/activity/get-list";
        } else {
            mDbCacheKey = DB_CACHE_KEY + SPUtils.getInstance().getCurrentGarden().id;
            mPostUrl = Constants.URL_ROOT + "/app/community/activity/get-list";
        }

    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layEmpty = findViewById(R.id.lay_event_list_empty);
        swipeContent = (SwipeRefreshLayout) findViewById(R.id.swipe_event_list);
        swipeContent.setColorSchemeResources(R.color.base_blue);
        lvEvent = (FooterListView) findViewById(R.id.lv_event_list_content);
        lvEvent.initVariable(mDefaultLoadNumber, 3, this, swipeContent);
        lvEvent.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvEvent.setOnItemClickListener(this);
        swipeContent.setOnRefreshListener(this);
    }

    private void bindData() {
        // The cache is read first so the last saved list is visible while the network request
        // runs.
        getDataFromCache();
        getDataFromService();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(mDbCacheKey, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // Cached data goes straight to the adapter, without the handler or the empty-view
                // check. Parse failures are only logged.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        mItems = ItemHomeEvent.parserHomeEvent(base.data);
                        mAdapter.notifyDataSetChanged(mItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService() {
        // When offline, only a toast is shown and the spinner is stopped; any cached list stays on
        // screen.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
            mRefreshStartTime = System.currentTimeMillis();
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            // A refresh always restarts at offset 0 and sends the page size as "count", whereas
            // load-more sends it as "limit".
            params.put("start", "0");
            params.put("count", "" + mDefaultLoadNumber);
            if (mMerchantId * mMerchantServiceId != 0) {
                params.put("merchantId", "" + mMerchantId);
                params.put("merchantServiceId", "" + mMerchantServiceId);
            }
            VolleyUtils.post(mQueue, mPostUrl, params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                        // A cn of 0 marks success. Only then is mItems replaced and the raw
                        // response stored, so the next launch shows it from the cache.
                        if (base.cn == 0) {
                            mItems = ItemHomeEvent.parserHomeEvent(base.data);
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                            DBCacheUtils.getInstance().saveData(mDbCacheKey, response);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // This error path skips the handler and the minimum delay, so the spinner
                    // stops at once.
                    ToastUtils.show(R.string.toast_network_error);
                    swipeContent.setRefreshing(false);
                }
            });
        }
    }

    private void getMoreDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The offset is the number of rows already in the adapter; for example, with 20 shown the
        // request asks for rows from 20 on.
        params.put("start", "" + mAdapter.getCount());
        params.put("limit", "" + mDefaultLoadNumber);
        if (mMerchantId * mMerchantServiceId != 0) {
            params.put("merchantId", "" + mMerchantId);
            params.put("merchantServiceId", "" + mMerchantServiceId);
        }
        VolleyUtils.post(mQueue, mPostUrl, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemHomeEvent.parserHomeEvent(base.data);
                        // Load-more results are posted at once; the 1.5 s minimum applies only to
                        // first-page loads.
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count belong to the footer row and are ignored.
        if (position < mAdapter.getCount()) {
            ItemHomeEvent item = mAdapter.getItem(position);
            // Link items open the in-app browser, and activity items open it with the cover for
            // sharing. Any other type only records a user attribute with the statistics tool and
            // does not navigate.
            switch (item.type) {
                case "LinkMODULE":
                    ActivityBrowser.redirectToActivity(mActivity, item.url, item.title);
                    break;
                case "ActivityMODULE":
                    ActivityBrowser.redirectToActivityWithShareImage(mActivity, item.url, item.title, item.cover);
                    break;
                default:
                    YLHZhugeStatisticalTools.updateIdentifyUser(mActivity,"是否参加活动","是");
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the full first-page load, which replaces the list rather than appending
        // to it.
        getDataFromService();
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
    public void onLoadMore() {
        getMoreDataFromService();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Any footer tap, whatever its status, restarts loading more.
        lvEvent.startLoadingMore();
    }

    /**
     * Keeps the spinner up for at least 1500 ms after mRefreshStartTime. A response after 400 ms
     * is posted with a 1100 ms delay, and one after 2000 ms is posted at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, (defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime)));
        }
    }
}
