/*
 * Shows one merchant service's orders as a paged list. On create it shows the cached response for
 * this merchant and service pair. On every resume and every pull-to-refresh it requests the first
 * page again, and the list footer's load-more callback requests the next page. Each network result
 * replaces mItems and is turned into a message for mHandler, which updates the adapter, the
 * footer's has-more flag and the empty view on the main thread. Each successful response is also
 * written back to the cache. Results are held back so they never land sooner than the minimum
 * refresh time.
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
import com.drasavia.yunlehui.adapter.AdapterOrderedList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityOrderedList extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener {

    public static final int REQUEST_CODE_COMMENT = 3;
    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

    private FooterListView lvOrders;
    private SwipeRefreshLayout swipe;
    private AdapterOrderedList mAdapter;
    private Activity mActivity;
    private TextView tvTitle;
    private View layBack;
    private View layEmpty;
    private RequestQueue mQueue;

    private List<ItemOrdered> mItems;
    private String mTitle;
    private long mRefreshStartTime;
    private int mMerchantId;
    private int mMerchantServiceId;
    private static final String DB_CACHE_KEY = "ordered_list";
    /**
     * Message codes handled by mHandler: the first two for a full reload, the last two for a
     * load-more page.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private int mDefaultLoadNumber = 20;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // has-more is judged on the page just fetched: with 20 per page, 20 / 2 = 10,
                    // so 9 items gives 10 > 9 and stops paging, while 10 or more keeps the footer
                    // active.
                    lvOrders.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
                    // The empty view is decided only here, so a failed first load leaves it as it
                    // was.
                    layEmpty.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // On load-more, mItems holds only the newly fetched page, which is what the
                    // adapter receives here and what the has-more test below counts.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    lvOrders.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Puts the footer in its error state; tapping it then reaches onClickFooter,
                    // which starts loading again.
                    lvOrders.setLoadError();
                    break;
            }
            ;
            super.handleMessage(msg);
        }

        ;
    };

    public static void redirectToActivity(Context context, String title, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(context, ActivityOrderedList.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordered_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDataFromService(false);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stopping the queue halts its dispatchers, so no further requests from this screen
            // are processed after it is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(this);
        mAdapter = new AdapterOrderedList(mActivity);
        mItems = new ArrayList<ItemOrdered>();

        Intent intent = getIntent();
        mTitle = intent.getStringExtra(INTENT_TITLE);
        mMerchantId = intent.getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = intent.getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_ordered_list);
        swipe.setColorSchemeResources(R.color.base_blue);
        lvOrders = (FooterListView) findViewById(R.id.lv_ordered_list);
        lvOrders.initVariable(mDefaultLoadNumber, 3,
                this, swipe);
        layEmpty = findViewById(R.id.lay_list_empty);
    }

    private void initListener() {
        lvOrders.setAdapter(mAdapter);
        layBack.setOnClickListener(this);
        lvOrders.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        tvTitle.setText(mTitle);
        getDataFromCache();
    }

    private void getDataFromCache() {
        // The key joins both ids, so merchant 5 and service 7 read "ordered_list5&7". This is the
        // same key the network success path saves under.
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mMerchantId + "&" + mMerchantServiceId,
                new DBHelper.GetDbData() {

                    @Override
                    public void getData(String json) {
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(json);
                                mItems = ItemOrdered.parserOrderedList(responseBase.data);
                                // The callback only posts a message, so every view update happens
                                // in mHandler.
                                mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void getDataFromService(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", mMerchantId + "");
        params.put("serviceId", mMerchantServiceId + "");
        if (isLoadMore) {
            // The offset is the number of rows already shown: with 20 rows in the adapter, the
            // next page asks for start=20.
            params.put("start", mAdapter.getCount() + "");
        } else {
            params.put("start", "0");
        }
        params.put("count", mDefaultLoadNumber + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/form/get-order-list",
                params, new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String json) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(json);
                            // Only cn == 0 counts as success. Any other code, or a JSONException,
                            // falls through to the failure message below.
                            if (responseBase.cn == 0) {
                                mItems = ItemOrdered.parserOrderedList(responseBase.data);
                                sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MORE_DATA_SUCCESS : MSG_LOAD_DATA_SUCCESS);
                                // The cache ends up holding whichever response succeeded last,
                                // including a load-more page.
                                DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mMerchantId + "&" + mMerchantServiceId, json);
                                // Returning here skips the failure message below.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MORE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MORE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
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
        // Sets the reference time for sendHandlerMSGWithDelay. Loads started from onResume do not
        // reset it.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped order, passing the User type.
        ActivityOrderedDetail.redirectToActivity(mActivity, mAdapter.getItem(position), ActivityOrderedDetail.Type.User);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        lvOrders.startLoadingMore();
    }

    // Delivers the result no earlier than 1.5 s after the refresh started.
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        // Example: if the refresh began 400 ms ago, the message is posted with a delay of 1500 −
        // 400 = 1100 ms. If mRefreshStartTime was never set, it is still 0, the difference is far
        // above 1500, and the message goes out at once.
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime
                    - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

}
