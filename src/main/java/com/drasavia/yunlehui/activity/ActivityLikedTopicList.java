/*
 * Shows the paged list of likes the user has received. On creation it finishes other copies of
 * this screen, cancels the likes notification and puts the unread count in the title. It then
 * fills the list, first from a per-user database cache and then from the get-up-list endpoint, and
 * caches each accepted first page. The cache and network callbacks only store the parsed page in
 * mListData and post a message; mHandler then applies it to the adapter and the footer on the main
 * thread. Pull-to-refresh reloads the first page, and the footer list view asks for further pages,
 * offset by the number of rows the adapter already holds.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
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
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterLikedTopic;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemLikedTopic;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//收到的赞
public class ActivityLikedTopicList extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Notification id cancelled by clearLikedNotification; it is public so other classes can refer
     * to the same id.
     */
    public static final int NOTIFY_ID_PUSH_LIKED = 2333;
    /**
     * Prefix of the cache key; the current user id is appended, so each user has a separate cached
     * list.
     */
    private static final String DB_CACHE_LIKED_LIST = "db_cache_liked_list";

    /**
     * Page size sent as "count". Half of it (10) is also the limit at or below which a page is
     * treated as the last one.
     */
    private static final int DEFAULT_LOAD_COUNT = 20;
    /**
     * Minimum time in milliseconds that the refresh spinner stays up after a pull, enforced by
     * sendMsgDelay.
     */
    private static final int DEFAULT_WAIT_TIME = 1000;
    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;
    private static final int MSG_LOAD_MORE_SUCCESS = 102;
    private static final int MSG_LOAD_MORE_FAIL = 103;
    public static final String INTENT_UNREAD_COUNTS = "intent_unread_counts";

    private Activity mActivity;
    private RequestQueue mQueue;

    private SwipeRefreshLayout refresh;
    private FooterListView footerLv;
    private AdapterLikedTopic mAdapter;
    private View layBack;
    private TextView tvTitle;

    /**
     * Holds only the most recently parsed page, not the whole list; the handler passes it to the
     * adapter, which holds what is displayed.
     */
    private List<ItemLikedTopic> mListData;
    private ItemLikedTopic mItemReceivedPraise;
    /**
     * Time of the last pull-to-refresh. It stays 0 until the first pull, so results from the
     * initial load are delivered without delay.
     */
    private long mRefreshTime;

    /**
     * Unread count from the launch intent, 0 when absent; it is shown in the title only when it is
     * non-zero.
     */
    private int mUnReadCounts;;

    public static void redirectToActivity(Context context) {
        // A count of 0 gives the plain title with no number.
        redirectToActivity(context, 0);
    }

    public static void redirectToActivity(Context context, int counts) {
        Intent intent = new Intent(context, ActivityLikedTopicList.class);
        intent.putExtra(INTENT_UNREAD_COUNTS, counts);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liked_topic_list);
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
        mUnReadCounts = getIntent().getIntExtra(INTENT_UNREAD_COUNTS, 0);
        mListData = new ArrayList<>();
        mAdapter = new AdapterLikedTopic(mActivity, mListData);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        footerLv = (FooterListView) findViewById(R.id.lv_receive_praise);
        refresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refresh.setColorSchemeResources(R.color.base_blue);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        refresh.setOnRefreshListener(this);
        footerLv.setOnItemClickListener(this);
    }

    private void bindData() {
        // 结束掉除当前页面外的其他 ActivityLikedTopicList
        for (Activity activity : ActivitiesContainer.getInstance().getActivityStack()) {
            if (activity instanceof ActivityLikedTopicList && activity != this) {
                activity.finish();
            }
        }
        // The likes notification is removed as soon as the list screen is set up.
        clearLikedNotification(mActivity);
        if(mUnReadCounts == 0){
            tvTitle.setText("收到的赞");
        }else {
            // With 5 unread likes the title becomes "收到的赞（5）".
            tvTitle.setText(String.format("收到的赞（%d）", mUnReadCounts));
        }
        footerLv.initVariable(DEFAULT_LOAD_COUNT, 3, this, refresh);
        footerLv.setAdapter(mAdapter);
        // The cache read is started before the network request, and both post MSG_REFRESH_SUCCESS
        // with mListData, so the page handled last is the one passed to the adapter.
        getDataFromCache();
        getDataFromNet();
        // Setting the spinner is posted to the handler, so it runs after the current onCreate pass
        // rather than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
    }

    private void getDataFromCache() {
        // The user id comes from SPUtils and defaults to 0, so the key is the prefix followed by
        // that id.
        DBCacheUtils.getInstance().getData(DB_CACHE_LIKED_LIST + SPUtils.getInstance().getInt("user_id", 0), new DBHelper.GetDbData() {
            @Override
            public void getData(String json) {
                // An empty or missing cache entry sends no message, leaving the list unchanged
                // until the network reply arrives.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parserBaseResponse(json);
                        mItemReceivedPraise = ItemLikedTopic.parserReceivedPraise(response.data);
                        mListData = mItemReceivedPraise.data;
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                    } catch (Exception e) {
                        // A cache entry that fails to parse shows the same failure toast as a
                        // failed network load.
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromNet() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The first page always starts at offset 0; later pages go through getMoreDataFromNet.
        params.put("start", "" + 0);
        params.put("count", "" + DEFAULT_LOAD_COUNT);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-up-list", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String json) {
                try {
                    ItemResponseBase response = ItemResponseBase.parserBaseResponse(json);
                    // Only cn 0 replies reach saveData, so a refused or malformed reply never
                    // overwrites the last good cache entry.
                    if (response.cn == 0) {
                        mItemReceivedPraise = ItemLikedTopic.parserReceivedPraise(response.data);
                        mListData = mItemReceivedPraise.data;
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                        DBCacheUtils.getInstance().saveData(DB_CACHE_LIKED_LIST + SPUtils.getInstance().getInt("user_id", 0), json);
                        return;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Reached both for a non-zero cn and for a parse exception; unlike onError, this
                // failure is sent at once, without the minimum spinner time.
                mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
            }

            @Override
            public void onError(VolleyError volleyError) {
                sendMsgDelay(MSG_REFRESH_FAIL);
            }
        });
    }

    private void getMoreDataFromNet() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Offset paging: with 20 rows in the adapter, the next request asks for start 20 and count
        // 20.
        params.put("start", "" + mAdapter.getCount());
        params.put("count", "" + DEFAULT_LOAD_COUNT);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-up-list", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String json) {
                try {
                    ItemResponseBase response = ItemResponseBase.parserBaseResponse(json);
                    if (response.cn == 0) {
                        mItemReceivedPraise = ItemLikedTopic.parserReceivedPraise(response.data);
                        mListData = mItemReceivedPraise.data;
                        mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }

            @Override
            public void onError(VolleyError volleyError) {
                mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
            }
        });
    }

    /**
     * Holds a message back so the spinner shows for at least DEFAULT_WAIT_TIME after a pull. A
     * reply 300 ms after the pull is delivered 700 ms later, and one 1500 ms after is delivered at
     * once. While mRefreshTime is still 0, the difference always exceeds 1000, so nothing is
     * delayed.
     */
    private void sendMsgDelay(int msg) {
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_WAIT_TIME) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, DEFAULT_WAIT_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        getMoreDataFromNet();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus loadStatus) {
        // Taps while a load is running are ignored, so only one load-more request is started for a
        // page.
        if (loadStatus != FooterListView.FooterStatus.LOADING) {
            footerLv.startLoadingMore();
        }
    }

    @Override
    public void onRefresh() {
        // The pull time is recorded before requesting, so sendMsgDelay can measure from the moment
        // the spinner appeared.
        mRefreshTime = System.currentTimeMillis();
        getDataFromNet();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemLikedTopic data = mAdapter.getItem(position);
        // Opens the chat for the liked topic, using the circle, topic and garden ids of the tapped
        // row.
        ActivityChat.redirectToActivityHasTop(mActivity, mQueue, data.circleId, data.topicId, false, data.gardenId);
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    refresh.setRefreshing(false);
                    mAdapter.notifyDataChanged(mListData);
                    // A page of 10 rows or fewer, or a null page, turns load-more off, while a
                    // page of 11 to 20 rows leaves it on.
                    if (mListData == null || mListData.size() <= DEFAULT_LOAD_COUNT / 2) {
                        footerLv.setHasMore(false);
                    } else {
                        footerLv.setHasMore(true);
                    }
                    break;
                case MSG_REFRESH_FAIL:
                    refresh.setRefreshing(false);
                    ToastUtils.show("加载数据失败，请重试");
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    // Only the new page is passed; the adapter's notifyMoreDataChanged decides how
                    // it joins the rows already shown.
                    mAdapter.notifyMoreDataChanged(mListData);
                    if (mListData == null || mListData.size() <= DEFAULT_LOAD_COUNT / 2) {
                        footerLv.setHasMore(false);
                    } else {
                        footerLv.setHasMore(true);
                    }
                    break;
                case MSG_LOAD_MORE_FAIL:
                    // A failed page marks the footer as failed instead of showing a toast, and the
                    // rows already loaded stay in place.
                    footerLv.setLoadError();
                    break;
            }
        }
    };

    /**
     * Static, so it can be called without an instance; it cancels only the notification with
     * NOTIFY_ID_PUSH_LIKED.
     */
    public static void clearLikedNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID_PUSH_LIKED);
    }
}
