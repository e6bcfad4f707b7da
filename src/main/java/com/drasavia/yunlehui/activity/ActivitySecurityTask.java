/*
 * Shows a list of patrol tasks. It first fills the list from a local cache under
 * SAVE_SECURITY_TASK_LIST, then asks the server for fresh data each time the screen resumes or the
 * user pulls to refresh. The cache and network callbacks only parse the result into mItems and
 * post a message to mHandler, which updates the swipe layout, the empty page, the footer and the
 * adapter. Pull-to-refresh records mRefreshTime so that sendMsgDelay can hold the result until
 * MSG_DELAY_TIME has passed since the gesture. Load-more requests ask for the next page, starting
 * at the adapter's current row count.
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
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterSecurityTask;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemSecurityTask;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivitySecurityTask extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    //缓存存储key/value
    private static final String SAVE_SECURITY_TASK_LIST = "security_task_list";

    //handler消息
    private static final int MSG_REFRESH_SUCCESS = 101;
    /**
     * Full refreshes post the REFRESH codes and page loads post the LOAD_MORE codes; each success
     * and failure pair is handled separately in mHandler.
     */
    private static final int MSG_REFRESH_FAIL = 102;
    private static final int MSG_LOAD_MORE_SUCCESS = 103;
    private static final int MSG_LOAD_MORE_FAIL = 104;

    /**
     * Page size: sent as "count" on load-more requests and handed to the footer list.
     */
    private static final int DEFAULT_LOAD_COUNT = 20;

    //刷新延时
    private static final int MSG_DELAY_TIME = 1500;

    private RequestQueue mQueue;
    private Activity mActivity;

    private List<ItemSecurityTask> mItems;
    private AdapterSecurityTask mAdapter;
    /**
     * Time of the last pull-to-refresh. It stays 0 until the first pull, so loads from onResume
     * and from the cache are posted without delay.
     */
    private long mRefreshTime;

    private View emptyView;
    private FooterListView footerLv;
    private SwipeRefreshLayout swipe;
    private View lyBack;

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A full refresh replaces the whole list. With no items, the empty page is shown
                // and the swipe layout is hidden.
                case MSG_REFRESH_SUCCESS:
                    swipe.setRefreshing(false);
                    footerLv.setHasMore(mItems.size() > 10);
                    if (mItems == null || mItems.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        swipe.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        swipe.setVisibility(View.VISIBLE);
                    }
                    // The adapter gets the new list explicitly because mItems now points to a
                    // different list than the one it was built with.
                    mAdapter.notifyData(mItems);
                    break;

                case MSG_REFRESH_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show("刷新失败，请重试");
                    break;

                // Here mItems holds only the page just fetched, so notifyMoreData receives that
                // page alone.
                case MSG_LOAD_MORE_SUCCESS:
                    mAdapter.notifyMoreData(mItems);
                    footerLv.setHasMore(mItems.size() > 10);
                    break;

                case MSG_LOAD_MORE_FAIL:
                    // Puts the footer into its error state; tapping it then goes through
                    // onClickFooter to retry.
                    footerLv.setLoadError();
                    break;
            }
        }
    };

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySecurityTask.class);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_task);

        initVariable();
        initView();
        initListener();
        // The views must exist before listeners and the adapter are attached; bindData also starts
        // the cache load.
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground, so cached data is soon
        // replaced by a server response.
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue's dispatchers so pending requests do not run after the activity is
            // gone.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
    }

    private void initView() {
        lyBack = findViewById(R.id.lay_title_back);
        emptyView = findViewById(R.id.ly_empty_page);
        footerLv = (FooterListView) findViewById(R.id.foot_lv);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_security_task_list);
        swipe.setColorSchemeResources(R.color.base_blue);
        // Passes the page size, this activity as the load-more listener and the swipe layout to
        // the footer list.
        footerLv.initVariable(DEFAULT_LOAD_COUNT, 3, this, swipe);
    }

    private void initListener() {
        lyBack.setOnClickListener(this);
        //滑动事件
        swipe.setOnRefreshListener(this);
        footerLv.setOnScrollListener(this);
    }

    private void bindData() {
        // The adapter starts with the empty list from initVariable; later lists reach it through
        // notifyData and notifyMoreData.
        mAdapter = new AdapterSecurityTask(mActivity, footerLv, mItems);
        footerLv.setAdapter(mAdapter);
        getDataFromCache();
    }

    //从缓存中获取数据
    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(SAVE_SECURITY_TASK_LIST, new DBHelper.GetDbData() {
            @Override
            public void getData(String jsonData) {
                // Missing or empty cache data does nothing and leaves the list empty. A parse
                // error posts REFRESH_FAIL at once.
                if (!TextUtils.isEmpty(jsonData)) {
                    try {
                        ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(jsonData);
                        mItems = ItemSecurityTask.parserSecurityTask(responseBase.data);
                        // 延迟发送消息，优化体验效果
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                    } catch (Exception e) {
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // A full refresh sends only the base parameters, with no start or count.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/patrol/get-task-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String jsonResult) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(jsonResult);
                            // A code of 0 means success. Any other code, or a JSONException, falls
                            // through to the REFRESH_FAIL below.
                            if (responseBase.cn==0) {
                                mItems = ItemSecurityTask.parserSecurityTask(responseBase.data);
                                sendMsgDelay(MSG_REFRESH_SUCCESS);
                                // 存储数据到缓存
                                DBCacheUtils.getInstance().saveData(SAVE_SECURITY_TASK_LIST, jsonResult);
                                // Return here so the failure message below is not also sent.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendMsgDelay(MSG_REFRESH_FAIL);
                    }
                });
    }

    //获取更多数据
    private void getMoreDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The offset is the number of rows already shown. For example, with 20 rows shown it sends
        // start=20 and count=20.
        params.put("start", mAdapter.getCount() + "");
        params.put("count", DEFAULT_LOAD_COUNT + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/patrol/get-task-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String jsonResult) {
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(jsonResult);
                            if (responseBase.cn==0) {
                                mItems = ItemSecurityTask.parserSecurityTask(responseBase.data);
                                // Load-more results are posted at once, without the refresh delay.
                                mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                    }
                });
    }

    private void sendMsgDelay(int what) {
        long delayTime;
        // Example: a pull at time t answered at t+400 gives 1500-400 = 1100 ms of delay, while an
        // answer at t+2000 is sent at once. With mRefreshTime at 0 the difference is always large,
        // so the delay is 0.
        boolean hasDelay = System.currentTimeMillis() - mRefreshTime > MSG_DELAY_TIME;
        if (hasDelay) {
            delayTime = 0;
        } else {
            delayTime = MSG_DELAY_TIME - (System.currentTimeMillis() - mRefreshTime);
        }

        if (delayTime == 0) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, delayTime);
        }
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A tap while not loading, for example after a load error, restarts the load.
        if (status != FooterListView.FooterStatus.LOADING) {
            footerLv.startLoadingMore();
        }
    }

    @Override
    public void onLoadMore() {
        getMoreDataFromServer();
    }

    @Override
    public void onRefresh() {
        // The time is taken before the request so sendMsgDelay measures from the gesture.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the user starts dragging the list, the adapter folds any expanded start-task view.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mAdapter.foldExpandedStartTaskView();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
