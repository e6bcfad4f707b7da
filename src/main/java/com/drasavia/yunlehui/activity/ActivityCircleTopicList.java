/*
 * Shows the topic list of one community circle: cached server responses are rendered first, then
 * fresh pages are fetched over HTTP with Volley, and pinned topics appear in a list header of at
 * most three rows. Network callbacks post results to a Handler, which updates the adapter, the
 * footer paging state, the swipe spinner and the empty view. Some results are delayed so a
 * pull-to-refresh spinner stays up for a minimum time. A bound background posting service reports
 * pending uploads for this circle, which drives an upload animation and a reload when they finish.
 * Long-press menus and adapter callbacks like, comment on, delete or pin a topic.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterCircle;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.service.ServicePostMessage;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区话题列表界面
 */
public class ActivityCircleTopicList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, ServicePostMessage.OnPostListener, AdapterCircle.ITopicListener, FooterListView.OnLoadMoreListener
        , AbsListView.OnScrollListener {
    /**
     * Message codes handled by mHandler: the first four carry load results from getDataFromService
     * or the cache, and the fifth requests image loading.
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 1001;
    private static final int MSG_LOAD_DATA_FAIL = 1002;
    private static final int MSG_LOAD_MORE_DATA_SUCCESS = 1003;
    private static final int MSG_LOAD_MORE_DATA_FAIL = 1004;
    private static final int MSG_LOAD_IMAGES = 1005;
    private Activity mActivity;
    /**
     * 后台发送消息服务
     */
    private ServicePostMessage mServicePostMessage;
    private RequestQueue mQueue;
    /**
     * Holds only the most recently parsed page or cached list, not the whole list shown. Each load
     * replaces it, and the adapter receives it through notifyDataSetChanged or
     * notifyDataSetChangedLoadMore.
     */
    private List<ItemListCircleTopic> mItems;
    private AdapterCircle mAdapter;
    private View layBack;
    private View layEmpty;
    private SwipeRefreshLayout swipeCircle;
    private FooterListView lvCircle;
    private String mTitle;
    private TextView tvTitle;
    /**
     * Page size sent as the count parameter. Half of it, 10, is also the threshold for deciding
     * whether another page may exist.
     */
    private int mDefaultLoadCount = 20;
    /**
     * Read from the intent, defaulting to 0 when the extra is absent. Together with mGardenId it
     * forms the cache keys.
     */
    private int mCircleId;
    private int mGardenId;
    private ImageView ivPost;
    /**
     * Start time of the last pull-to-refresh in milliseconds. It stays 0 until the first refresh,
     * which makes sendMsgDelay deliver at once.
     */
    private long mRefreshStartTime;
    private TextView tvTopMore;
    private LinearLayout layTopContent;
    private ImageView ivUploadState;
    private AnimationDrawable animationDrawable;

    /**
     * Header view holding the pinned topics. parserTopData adds it to the list or removes it.
     */
    private View topView;

    /**
     * Starts this screen for a circle. FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is
     * not an Activity.
     */
    public static void redirectToActivity(Context context, String title, int circleId) {
        Intent intent = new Intent(context, ActivityCircleTopicList.class);
        intent.putExtra("title", title);
        intent.putExtra("circleId", circleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_list);
        // Order matters: variables and the adapter come first, then views, then listeners.
        // bindData runs last because it needs both the adapter and the views.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the pinned header is refreshed after returning from other
        // screens. The service is bound here and unbound in onPause.
        getTopDataFromService();
        startService();
    }

    @Override
    protected void onPause() {
        // Pairs with the bindService call in onResume, so binding and unbinding stay balanced
        // across resume and pause cycles.
        unbindService(mConnection);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YLHZhugeStatisticalTools.setUserEndScanCirclesEvent(mActivity, mTitle);
        if (mQueue != null) {
            // Stops the Volley dispatchers so queued requests are not processed after the activity
            // is gone.
            mQueue.stop();
        }
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCircle(mActivity, mQueue, this);
        mItems = new ArrayList<>();
        mTitle = getIntent().getStringExtra("title");
        mCircleId = getIntent().getIntExtra("circleId", 0);
        // The garden id comes from shared preferences, not the intent, and is used only in cache
        // keys.
        mGardenId = SPUtils.getInstance().getInt("garden_id", 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_circle_list_back);
        tvTitle = (TextView) findViewById(R.id.tv_circle_list_title);

        swipeCircle = (SwipeRefreshLayout) findViewById(R.id.swipe_circle_list);

        swipeCircle.setColorSchemeResources(R.color.base_blue);
        lvCircle = (FooterListView) findViewById(R.id.lv_circle_list_content);
        // Passes the page size, this activity as the load-more listener and the swipe layout to
        // the footer list.
        lvCircle.initVariable(mDefaultLoadCount, 3, this, swipeCircle);
        layEmpty = findViewById(R.id.lay_list_empty);

        ivPost = (ImageView) findViewById(R.id.img_circle_list_add);
        ivUploadState = (ImageView) findViewById(R.id.iv_circle_list_uploading);
        ivUploadState.setImageResource(R.drawable.anim_circle_topic_uploading);
        // The drawable is an animation list, so the cast lets the upload indicator be started and
        // stopped later.
        animationDrawable = (AnimationDrawable) ivUploadState.getDrawable();

        // Inflated without a parent. It only becomes visible once parserTopData adds it as a list
        // header.
        topView = View.inflate(this, R.layout.item_circles_top, null);
        tvTopMore = (TextView) topView.findViewById(R.id.tv_top_more);
        layTopContent = (LinearLayout) topView.findViewById(R.id.lay_top_content);
    }

    private void initListener() {
        lvCircle.setOnItemClickListener(this);
        lvCircle.setOnScrollListener(this);
        layBack.setOnClickListener(this);
        swipeCircle.setOnRefreshListener(this);
        ivPost.setOnClickListener(this);
        tvTopMore.setOnClickListener(this);
        // Registers long-press menus for list rows. The menu is built in onCreateContextMenu and
        // handled in onContextItemSelected.
        lvCircle.setOnCreateContextMenuListener(this);
    }


    private void bindData() {
        mAdapter.setListView(lvCircle);
        tvTitle.setText(mTitle);
        // The cache is read first so stored data shows at once, then a fresh first page is
        // requested. mRefreshStartTime is still 0 here, so neither result is delayed.
        getDataFromCache();
        getDataFromService(false);
    }

    /**
     * On connect, registers this activity for post-finished callbacks. It shows the uploading
     * animation if a queued post belongs to this circle, and the loop stops at the first match.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mServicePostMessage = ((ServicePostMessage.PostMessageBinder) service).getService();
            mServicePostMessage.setOnPostListener(ActivityCircleTopicList.this);
            List<ServicePostMessage.ItemPost> list = mServicePostMessage.getPostList();
            for (ServicePostMessage.ItemPost item : list) {
                if (item.circleId == mCircleId) {
                    ivUploadState.setVisibility(View.VISIBLE);
                    animationDrawable.start();
                    break;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Dropped so a stale service reference is not kept after the service goes away.
            mServicePostMessage = null;
        }
    };


    private void startService() {
        Intent intent = new Intent(mActivity, ServicePostMessage.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding works even when no
        // upload is in progress.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // A near-full page signals more data. With a page size of 20, a load of 11 or
                    // more items enables paging, and 10 or fewer disables it.
                    lvCircle.setHasMore(mItems.size() <= (mDefaultLoadCount / 2) ? false : true);
                    swipeCircle.setRefreshing(false);
                    // The empty view shows only when the loaded list has no items.
                    layEmpty.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipeCircle.setRefreshing(false);
                    ToastUtils.show("加载数据失败，请重试");
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // The adapter receives just the newly fetched page. The same threshold of half
                    // the page size then decides paging.
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvCircle.setHasMore(true);
                    } else {
                        lvCircle.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Puts the footer into its error state. A footer tap then reaches
                    // onClickFooter, which starts loading again.
                    lvCircle.setLoadError();
                    break;
                case MSG_LOAD_IMAGES:
                    // Image loading waits until the adapter asks for it or scrolling stops.
                    mAdapter.loadImage();
                    break;
            }
        }
    };

    /**
     * Toggles the like on a topic. The current hasUp value is sent as type, and the local state
     * flips only after the server returns code 0. For example, hasUp 1 with upCount 5 becomes
     * hasUp 0 with upCount 4.
     */
    private void upCircleData(final int position) {
        final ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", "" + item.circleId);
        params.put("trendsId", "" + item.id);
        params.put("type", "" + item.hasUp);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/up-trends", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        if (item.hasUp == 1) {
                            item.hasUp = 0;
                            item.upCount--;
                        } else {
                            item.hasUp = 1;
                            item.upCount++;
                        }
                        // The item object was changed in place, so the adapter is simply redrawn
                        // from its own data.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // A nonzero code carries a server message, which is shown as a toast.
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void commentCircleData(final int position) {
        final ItemListCircleTopic item = mAdapter.getItem(position);
        // Opens the chat screen for the topic with the flag true. The plain item-click path passes
        // false.
        ActivityChat.redirectToActivityHasTop(this, mQueue, item.circleId, item.id, true);
    }

    /**
     * Deletes a topic on the server, then removes the row at the position captured when the
     * request was made.
     */
    private void deleteCircleData(final int position) {
        final ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", "" + item.circleId);
        params.put("trendsId", "" + item.id);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/remove-trends", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mAdapter.remove(position);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * The server decides whether the topic is pinned or unpinned. On success the pinned header is
     * reloaded rather than the item being changed locally.
     */
    private void topCircleData(final int position) {
        final ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", "" + item.circleId);
        params.put("trendsId", "" + item.id);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/set-top-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        getTopDataFromService();
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    /**
     * Reads both cached responses under keys made of the endpoint path, the circle id, '&' and the
     * garden id; circle 7 in garden 3 gives the suffix '7&3'. These keys match the ones written by
     * getDataFromService and getTopDataFromService.
     */
    private void getDataFromCache() {
        //加载话题列表
        DBCacheUtils.getInstance().getData("/app/community/circles/get-trends-list" + mCircleId + "&" + mGardenId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // An empty or missing cache entry is ignored, leaving the network load to fill the
                // list.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        mItems = ItemListCircleTopic.parserCircleTopicList(base.data);
                        // Goes through sendMsgDelay like a network result, so it follows the same
                        // refresh delay.
                        sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        //加载置顶列表
        DBCacheUtils.getInstance().getData("/app/community/circles/top-list" + mCircleId + "&" + mGardenId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        // Cached pinned topics are rendered at once, without going through the
                        // handler.
                        parserTopData(base.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * 网络请求话题列表
     *
     * @param isLoadMore
     */
    private void getDataFromService(final boolean isLoadMore) {
        // start is 0 for a first page or refresh, and the adapter's current row count when paging.
        // With 40 rows loaded, the next request asks for start 40 and count 20.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            params.put("start", "0");
        } else {
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("count", "" + mDefaultLoadCount);
        params.put("circlesId", "" + mCircleId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/get-trends-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        // The parsed page replaces mItems. Success returns early, so the failure
                        // messages below are sent only for a nonzero code or a parse error.
                        mItems = ItemListCircleTopic.parserCircleTopicList(base.data);
                        if (!isLoadMore) {
                            sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                            // Only first pages are cached, so the next start shows the first page
                            // and never a later one.
                            DBCacheUtils.getInstance().saveData("/app/community/circles/get-trends-list" + mCircleId + "&" + mGardenId, response);
                        } else {
                            sendMsgDelay(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the code is nonzero or parsing throws. The failure message matches
                // the request kind.
                if (!isLoadMore) {
                    sendMsgDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!isLoadMore) {
                    sendMsgDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    /**
     * 获取话题列表上面的置顶话题信息
     */
    private void getTopDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", "" + mCircleId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/top-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The spinner stops as soon as the pinned list returns, whatever the state of the
                // topic list request that onRefresh starts alongside it.
                swipeCircle.setRefreshing(false);
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        parserTopData(base.data);
                        // The raw response is cached so getDataFromCache can rebuild the header on
                        // the next start.
                        DBCacheUtils.getInstance().saveData("/app/community/circles/top-list" + mCircleId + "&" + mGardenId, response);
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show("置顶消息" + getString(R.string.toast_network_error));
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show("置顶消息" + getString(R.string.toast_network_error));
            }
        });
    }

    /**
     * 解析置顶消息
     *
     * @param data
     */
    protected void parserTopData(JSONObject data) {
        try {
            // Used for both cached and fresh responses. An empty or null list removes the header
            // if one is present.
            final List<ItemListCircleTopic> topItems = ItemListCircleTopic.parserCircleTopicList(data);
            if (topItems != null && topItems.size() > 0) {
                if (lvCircle.getHeaderViewsCount() == 0) {
                    // The adapter is detached while the header is added, then reattached, because
                    // older ListView versions reject addHeaderView after setAdapter. The
                    // header-count check makes this happen only once.
                    lvCircle.setAdapter(null);
                    lvCircle.addHeaderView(topView);
                    lvCircle.setAdapter(mAdapter);
                }

                // Old rows are cleared before rebuilding, so repeated refreshes don't stack
                // duplicates.
                layTopContent.removeAllViews();
                // At most three pinned topics are shown; the others are reached through the more
                // link.
                for (int i = 0; i < topItems.size() && i < 3; i++) {
                    View v = View.inflate(this, R.layout.item_circle_top_list, null);
                    TextView tvContent = (TextView) v.findViewById(R.id.tv_top_item);
                    LinearLayout layContent = (LinearLayout) v.findViewById(R.id.lay_top_item);
                    // A final copy is made per iteration so each click listener opens its own
                    // topic.
                    final ItemListCircleTopic item = topItems.get(i);
                    tvContent.setText(item.content);
                    layContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityChat.redirectToActivityHasTop(ActivityCircleTopicList.this, mQueue, item.circleId, item.id, false);
                        }
                    });
                    layTopContent.addView(v);
                }
            } else if (lvCircle.getHeaderViewsCount() > 0) {
                // No pinned topics remain, so the header is taken out and list positions no longer
                // need the offset.
                lvCircle.removeHeaderView(topView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Menu positions count header rows, so the pinned header shifts every topic by one.
            // With the header present, info.position 3 refers to adapter item 2.
            int position = info.position;
            //置顶的话占了一个头
            if (lvCircle.getHeaderViewsCount() == 1) {
                position--;
            }
            int userId = SPUtils.getInstance().getCurrentUser().id;
            ItemListCircleTopic item = mAdapter.getItem(position);
            // Item id 0 toggles the like and 1 comments. Id 2 deletes and is offered only on the
            // user's own topics. Id 3 toggles pinning and is offered only to users whose role is 2
            // or higher.
            if (item.hasUp == 1) {
                menu.add(0, 0, 0, "取消赞");
            } else {
                menu.add(0, 0, 0, "赞一下");
            }
            menu.add(0, 1, 0, "说两句");
            if (userId == item.userId) {
                menu.add(0, 2, 0, "删除");
            }
            if (SPUtils.getInstance().getCurrentUser().role >= 2) {
                if (item.pin == 0) {
                    menu.add(0, 3, 0, "置顶");
                } else {
                    menu.add(0, 3, 0, "取消置顶");
                }
            }
        } catch (Exception e) {
            // Any exception leaves the menu with whatever items were already added.
            e.printStackTrace();
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The same header offset as in onCreateContextMenu must apply so the action targets the
        // row that was pressed.
        int position = info.position;
        //置顶的话占了一个头
        if (lvCircle.getHeaderViewsCount() == 1) {
            position--;
        }
        // These ids match the ones assigned in onCreateContextMenu.
        switch (item.getItemId()) {
            case 0:
                upCircleData(position);
                break;
            case 1:
                commentCircleData(position);
                break;
            case 2:
                deleteCircleData(position);
                break;
            case 3:
                topCircleData(position);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (layBack == v) {
            finish();
        } else if (ivPost == v) {
            // Users with no stored user name go to the profile settings screen instead of the post
            // editor.
            if (TextUtils.isEmpty(SPUtils.getInstance().getString("user_name", ""))) {
                ActivityUserProfileSettings.redirectToActivity(this, mTitle, mCircleId);
            } else {
                ActivityCircleTopicPost.redirectToActivity(this, mTitle, mCircleId);
            }
        } else if (tvTopMore == v) {
            ActivityCircleTopList.redirectToActivity(this, mCircleId);
        }
    }

    @Override
    public void onRefresh() {
        // Recorded before the requests so sendMsgDelay can hold their results until the spinner
        // has shown for 1.5 seconds.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
        getTopDataFromService();
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer tap, for example after a load error, restarts paging through the footer list.
        lvCircle.startLoadingMore();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //置顶占据了一个头
        if (lvCircle.getHeaderViewsCount() == 1) {
            position--;
        }
        // Any exception from looking up or opening the item is caught, and the click is ignored.
        try {
            ItemListCircleTopic item = mAdapter.getItem(position);
            ActivityChat.redirectToActivityHasTop(this, mQueue, item.circleId, item.id, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPostFinish(ServicePostMessage.ItemPost itemPost, Queue<ServicePostMessage.ItemPost> restItems) {
        // Returns while a remaining queued post targets this circle, so the reload and animation
        // stop happen only after the last one. Two queued posts for this circle trigger one
        // reload, after the second finishes.
        for (ServicePostMessage.ItemPost item : restItems) {
            if (item.circleId == mCircleId) {
                return;
            }
        }
        getDataFromService(false);
        animationDrawable.stop();
        ivUploadState.setVisibility(View.GONE);
    }

    @Override
    public void onClickUp(int position) {
        // Adapter row buttons reuse the same actions as the long-press menu, with positions
        // already relative to the adapter.
        upCircleData(position);
    }

    @Override
    public void onClickComment(int position) {
        commentCircleData(position);
    }

    @Override
    public void onLoadImage() {
        // Routed through the handler so image loading runs on the UI thread after the current
        // work.
        mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Images load only when scrolling stops, and touch scrolling collapses any expanded row
        // menus.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mAdapter.shrinkAllMenu();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Holds a result until at least 1500 ms after the last pull-to-refresh began. With a refresh
     * at t=10000 and a response at t=10600, the delay is 1500 - 600 = 900 ms. A response at
     * t=12000 is delivered at once.
     */
    private void sendMsgDelay(int msg) {
        int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - defaultLoadTime > mRefreshStartTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
