/*
 * Shows a paged list of nearby merchants for one category, filled first from a locally cached
 * server response and then from the server. onCreate builds the views and starts both loads;
 * network callbacks store the parsed page in mItems and post a message to mHandler, which updates
 * the adapter, footer, empty view and refresh spinner. Pull-to-refresh repeats the first-page
 * request, and the list footer asks for the next page starting at the adapter's current count.
 * First-page results are held back so the spinner stays visible for at least 1500 ms, and each
 * successful first-page response is saved to the cache.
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
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListNearby;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemListNearby;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

/**
 * 附近列表
 */
public class ActivityNearbyList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView
        .OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener {
    /**
     * Intent extra keys written by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_TITLE = "INTENT_TITLE";
    private static final String INTENT_CATEGORY_ID = "INTENT_CATEGORY_ID";

    /**
     * Cache key prefix. The full key adds the category id, "&" and the saved garden_id, so
     * category 5 with garden 12 gives "nearby_category_list5&12", one cache entry per category and
     * garden pair.
     */
    private static final String DB_CACHE_KEY = "nearby_category_list";

    /**
     * Activity
     */
    private Activity mActivity;
    /**
     * Volley
     */
    private RequestQueue mQueue;
    /**
     * WebService
     * 请求成功、失败
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11, MSG_LOAD_DATA_FAIL = 12;
    /**
     * Load-more outcomes are kept apart from the first-page codes because a load-more success
     * appends rows instead of replacing them.
     */
    private final int MSG_LOAD_MODE_DATA_SUCCESS = 23, MSG_LOAD_MODE_DATA_FAIL = 24;
    /**
     * 网络出问题
     */
    private final int MSG_NETWORK_BREAK = 500;
    /**
     * 显示刷新
     */
    private final int MSG_SHOW_SWIPE = 234;
    /**
     * View
     * 标题：标题栏返回按钮、标题文字
     * SwipeRefresh、ListView、空布局
     */
    private View layBack, layEmpty;
    private TextView tvTitle;
    private FooterListView lvNearby;
    private SwipeRefreshLayout swipeNearby;
    /**
     * Adapter
     */
    private AdapterListNearby mAdapter;
    /**
     * Holds only the most recently parsed page, not the whole list shown; after a load-more it
     * contains just the new rows.
     */
    private List<ItemListNearby> mItems;
    /**
     * Param
     * 标题
     */
    private String mTitle;
    /**
     * 类别
     */
    private int mCategoryId;
    /**
     * 经度
     */
    private float mLongitude;
    /**
     * 纬度
     */
    private float mLatitude;
    /**
     * 刷新时间，避免以下拉刷新动画一闪而过的方式出现
     */
    private long mRefreshStartTime;
    /**
     * Other
     * 默认一次加载条目，默认是20
     */
    private int mDefaultLoadNumber = 20;

    /**
     * 跳转
     *
     * @param activity   启动页
     * @param title      标题
     * @param categoryId 首页分类ID
     */
    public static void redirectToActivity(Context activity, String title, int categoryId) {
        Intent intent = new Intent(activity, ActivityNearbyList.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_CATEGORY_ID, categoryId);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_list);
        // Order matters: initVariable creates the adapter that initView sets on the list,
        // initListener needs the views to exist, and bindData needs the title view and adapter.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue so pending requests are not processed after the screen is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterListNearby(mActivity);
        //获取跳转参数
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        // A missing category extra falls back to 0.
        mCategoryId = getIntent().getIntExtra(INTENT_CATEGORY_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        swipeNearby = (SwipeRefreshLayout) findViewById(R.id.swipe_nearby_list);
        lvNearby = (FooterListView) findViewById(R.id.lv_nearby_list);
        // Passes the page size and this activity as the load-more listener, so onLoadMore and
        // onClickFooter are called back from the footer.
        lvNearby.initVariable(mDefaultLoadNumber, 3, this, swipeNearby);
        layEmpty = findViewById(R.id.lay_nearby_list_empty);

        swipeNearby.setColorSchemeResources(R.color.base_blue);
        lvNearby.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvNearby.setOnItemClickListener(this);
        swipeNearby.setOnRefreshListener(this);
    }

    private void bindData() {
        tvTitle.setText(mTitle);
        getDataFromCache();
        getDataFromService();
    }

    private void getDataFromCache() {
        // Reads with the same key that getDataFromService saves under. Null or empty results are
        // skipped, and only a response with cn == 0 is shown, giving the list content before the
        // network reply arrives.
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mCategoryId + "&" + SPUtils.getInstance().getInt(
                "garden_id", 0), new DBHelper.GetDbData() {
            @Override
            public void getData(String result) {
                if (result == null || result.isEmpty()) return;
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(result);
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemListNearby.parserListNearby(itemResponseBase.data);
                        mAdapter.notifyDataSetChanged(mItems);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getDataFromService() {
        // Without a connection no request is sent; the handler shows a toast and stops the
        // spinner.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            // Coordinates come from preferences with default 0 and are read before updateLocation
            // is called, so this request uses whatever location was stored earlier.
            mLongitude = SPUtils.getInstance().getFloat("location_longitude", 0);
            mLatitude = SPUtils.getInstance().getFloat("location_latitude", 0);
            LocationUtils.getInstance().updateLocation();
            // Start time used by sendHandlerMSGWithDelay to keep the spinner up for a minimum
            // time.
            mRefreshStartTime = System.currentTimeMillis();
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("start", "0");
            params.put("count", "" + mDefaultLoadNumber);
            params.put("categoryId", "" + mCategoryId);
            // Sent as "longitude,latitude"; the same stored values are reused by
            // getMoreDataFromService.
            params.put("coordinate", mLongitude + "," + mLatitude);
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-nearby",
                    params, new VolleyUtils.OnResponseListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(result);
                                if (itemResponseBase.cn == 0) {
                                    mItems = ItemListNearby.parserListNearby(itemResponseBase.data);
                                    // The raw result string is cached after posting success, so a
                                    // later getDataFromCache parses it the same way.
                                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                                    DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mCategoryId + "&" +
                                            SPUtils.getInstance().getInt("garden_id", 0), result);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached both when cn is not 0 and when parsing throws.
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        }
                    });
        }
    }

    private void getMoreDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The next page starts at the number of rows already shown, so after 20 rows the request
        // asks for start 20.
        params.put("start", "" + mAdapter.getCount());
        params.put("limit", "" + mDefaultLoadNumber);
        params.put("categoryId", "" + mCategoryId);
        params.put("coordinate", mLongitude + "," + mLatitude);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-nearby",
                params, new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(result);
                            if (itemResponseBase.cn == 0) {
                                mItems = ItemListNearby.parserListNearby(itemResponseBase.data);
                                // Load-more messages are sent at once, with no minimum delay,
                                // because no pull spinner is shown.
                                mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_SUCCESS);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_FAIL);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Skips positions at or beyond the adapter count, such as the footer row.
        if (position < mAdapter.getCount()) {
            ItemListNearby item = mAdapter.getItem(position);
            ActivityNearbyDetail.redirectToActivity(mActivity, item.merchantId);
        }
    }


    /**
     * Every UI change from the network callbacks is made here, reading the shared mItems field set
     * just before the message was sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed while a page holds over half the page size: with 20,
                    // a page of 11 or more keeps loading enabled and 10 or fewer ends it.
                    lvNearby.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    // The empty view is only switched for first-page loads, so an empty load-more
                    // page leaves it unchanged.
                    if (mItems.size() == 0) layEmpty.setVisibility(View.VISIBLE);
                    else layEmpty.setVisibility(View.GONE);
                    swipeNearby.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);

                    swipeNearby.setRefreshing(false);
                    break;
                //下拉刷新
                case MSG_SHOW_SWIPE:
                    swipeNearby.setRefreshing(true);
                    break;
                //加载更多
                case MSG_LOAD_MODE_DATA_SUCCESS:
                    // Appends the new page to the rows already in the adapter.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    lvNearby.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;
                case MSG_LOAD_MODE_DATA_FAIL:
                    // Puts the footer in its error state; clicking it then reaches onClickFooter.
                    lvNearby.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeNearby.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onRefresh() {
        // getDataFromService sets this time again when connected; when offline only this value is
        // set.
        mRefreshStartTime = System.currentTimeMillis();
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
        // A footer click retries only with a connection; otherwise the network-break toast is
        // shown.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            lvNearby.startLoadingMore();
        }
    }

    private void sendHandlerMSGWithDelay(int msg) {
        //默认刷新时间
        int mDefaultLoadTime = 1500;
        // Example: a reply 400 ms after the start is delayed by 1100 ms so the spinner lasts 1500
        // ms in all; a reply after 2000 ms is sent at once.
        if ((System.currentTimeMillis() - mRefreshStartTime) > mDefaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
