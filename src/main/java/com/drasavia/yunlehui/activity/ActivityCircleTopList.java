/*
 * Shows the pinned topics of one circle and lets the user act on them. On start the list is filled
 * from a local cache and a fresh copy is requested from the server; a swipe-down refresh repeats
 * that request. Network results reach the UI through mHandler, and sendMsgDelay delays them so the
 * refresh spinner stays up at least DEFAULT_DELAY_TIME after a swipe. Long-press menu entries and
 * adapter callbacks like, comment on, delete or unpin a topic, each posting to the server and
 * updating the adapter only when the reply's cn is 0.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 朋友圈 置顶列表，这里只显示置顶的条目，点进去 可以进行操作。
 */
public class ActivityCircleTopList extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterCircle.ITopicListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {
    /**
     * Intent extra key under which redirectToActivity stores the circle id that initVariable reads
     * back.
     */
    private static final String INTENT_CIRCLE_ID = "intent_circle_id";

    private Activity mActivity;
    private RequestQueue mQueue;
    private View layBack;
    private ListView lvContent;
    private SwipeRefreshLayout layRefresh;
    /**
     * Time a swipe refresh began; stays 0 until the first swipe, so results of the initial load
     * are never delayed.
     */
    private long mStartRefreshTime;
    private AdapterCircle mAdapter;
    private List<ItemListCircleTopic> mItems;
    private int mCircleId;

    /**
     * Minimum time in milliseconds the spinner stays visible after a swipe refresh, enforced in
     * sendMsgDelay.
     */
    private static final long DEFAULT_DELAY_TIME = 1500;

    /**
     * Handler message codes; MSG_LOAD_IMAGES asks the adapter to load images, the other two end a
     * data request.
     */
    private static final int MSG_LOAD_IMAGES = 100;
    private static final int MSG_GET_DATA_SUCCESS = 101;
    private static final int MSG_GET_DATA_FAIL = 102;

    /**
     * Prefix of the cache key; the circle id is appended, so circle 7 uses "db_cache_top_list7"
     * and each circle keeps its own cached reply.
     */
    private final String DB_CACHE_TOP_LIST = "db_cache_top_list";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller start this screen from a context that is not an
     * Activity.
     */
    public static void redirectToActivity(Context context, int circleId) {
        Intent intent = new Intent(context, ActivityCircleTopList.class);
        intent.putExtra(INTENT_CIRCLE_ID, circleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_toplist);
        // Order matters: initListener needs the views found by initView, and bindData needs the
        // adapter and queue made by initVariable.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts Volley's dispatchers when the screen goes away.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCircle(this, mQueue, this);
        mItems = new ArrayList<>();
        // A missing extra gives circle id 0, which is then used in both the cache key and the
        // request.
        mCircleId = getIntent().getIntExtra(INTENT_CIRCLE_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_circle_top_list_back);
        lvContent = (ListView) findViewById(R.id.lv_circle_top_list_content);
        layRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_circle_list);

        layRefresh.setColorSchemeResources(R.color.base_blue);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvContent.setOnScrollListener(this);
        lvContent.setOnItemClickListener(this);
        lvContent.setOnCreateContextMenuListener(this);
        layRefresh.setOnRefreshListener(this);
    }

    private void bindData() {
        // Hands the list to the adapter before any data arrives.
        mAdapter.setListView(lvContent);
        // Cached data is shown first so the list is not empty while the server request is in
        // flight.
        getDataFromCache();
        getDataFromService();

        // Posted rather than called directly so the spinner is turned on after the layout has been
        // attached and laid out.
        layRefresh.post(new Runnable() {
            @Override
            public void run() {
                layRefresh.setRefreshing(true);
            }
        });
    }

    private void getDataFromCache() {
        // Parses the raw server reply stored under this circle's key and shows it; an empty value
        // or bad JSON leaves the list as it is.
        DBCacheUtils.getInstance().getData(DB_CACHE_TOP_LIST + mCircleId, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase baseResponse = ItemResponseBase
                                .parserBaseResponse(data);
                        // Replaces mItems with a new list, which the later server reply then
                        // clears and refills.
                        mItems = ItemListCircleTopic.parserCircleTopicList(baseResponse.data);
                        mAdapter.notifyDataSetChanged(mItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", mCircleId + "");
        // Sends the circle id with the base parameters; the reply ends with either a success or a
        // fail message, so the spinner is always turned off.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/top-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase baseResponse = ItemResponseBase
                                    .parserBaseResponse(response);
                            // A cn of 0 marks success; any other value, or a JSON error, falls
                            // through to the fail message below.
                            if (baseResponse.cn == 0) {
                                List<ItemListCircleTopic> items =
                                        ItemListCircleTopic.parserCircleTopicList(baseResponse.data);
                                // Clearing and refilling keeps the same list object that the
                                // handler later passes to the adapter.
                                mItems.clear();
                                mItems.addAll(items);

                                sendMsgDelay(MSG_GET_DATA_SUCCESS);
                                // Only a successful reply is cached, stored as the raw response
                                // string so getDataFromCache can parse it the same way.
                                DBCacheUtils.getInstance().saveData(DB_CACHE_TOP_LIST + mCircleId, response);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendMsgDelay(MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendMsgDelay(MSG_GET_DATA_FAIL);
                    }
                }
        );
    }

    /**
     * Likes or unlikes the topic at an adapter position; the current hasUp is sent as type so the
     * server knows which way to toggle.
     */
    private void upCircleData(final int position) {
        ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", item.circleId + "");
        params.put("trendsId", item.id + "");
        params.put("type", item.hasUp + "");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/up-trends",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                            // The item is read again at the same position when the reply arrives.
                            ItemListCircleTopic item = mAdapter.getItem(position);
                            if (baseResponse.cn == 0) {
                                // Flips the local state to match the server; for example hasUp 1
                                // with upCount 5 becomes hasUp 0 with upCount 4.
                                if (item.hasUp == 1) {
                                    item.hasUp = 0;
                                    item.upCount--;
                                } else {
                                    item.hasUp = 1;
                                    item.upCount++;
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // A non-zero cn shows the server's own message; parse and network
                                // errors show the generic network toast.
                                ToastUtils.show(baseResponse.message);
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
     * Opens the chat screen for this topic with the final flag true, while a plain row tap passes
     * false.
     */
    private void commentCircleData(final int position) {
        ItemListCircleTopic item = mAdapter.getItem(position);
        ActivityChat.redirectToActivityHasTop(mActivity, mQueue, item.circleId, item.id, true);
    }

    /**
     * Deletes the topic on the server and, on a cn of 0, drops the row at the same position from
     * the adapter.
     */
    private void deleteCircleData(final int position) {
        ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", item.circleId + "");
        params.put("trendsId", item.id + "");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/remove-trends",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                            if (baseResponse.cn == 0) {
                                mAdapter.remove(position);
                            } else {
                                ToastUtils.show(baseResponse.message);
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
     * Unpins the topic through set-top-list; since this screen lists only pinned topics, a
     * successful reply removes the row.
     */
    private void topCircleData(final int position) {
        ItemListCircleTopic item = mAdapter.getItem(position);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", item.circleId + "");
        params.put("trendsId", item.id + "");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/set-top-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                            if (baseResponse.cn == 0) {
                                mAdapter.remove(position);
                            } else {
                                ToastUtils.show(baseResponse.message);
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
     * Builds the long-press menu; item ids 0 to 3 match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            // Reads the signed-in user; any exception, such as no current user, is caught below
            // and leaves the menu empty.
            int userId = SPUtils.getInstance().getCurrentUser().id;
            int role = SPUtils.getInstance().getCurrentUser().role;
            ItemListCircleTopic item = mAdapter.getItem(position);
            if (item.hasUp == 1) {
                // Id 0 is shown as unlike or like depending on hasUp; comment is always offered.
                menu.add(0, 0, 0, "取消赞");
            } else {
                menu.add(0, 0, 0, "赞一下");
            }
            menu.add(0, 1, 0, "说两句");
            // Delete appears only on the user's own topics.
            if (userId == item.userId) {
                menu.add(0, 2, 0, "删除");
            }
            // Unpin appears only for users whose role is 2 or higher.
            if (role >= 2) {
                menu.add(0, 3, 0, "取消置顶");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // With exactly one header view the list position is one past the adapter index, so list
        // position 3 becomes item 2.
        if (lvContent.getHeaderViewsCount() == 1) {
            position -= 1;
        }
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
            default:
                break;
        }
        // The action is already started above; the super call's result is what gets returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (layBack == v) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond the adapter's count are ignored, so taps on rows with no adapter
        // item do nothing.
        if (position < mAdapter.getCount()) {
            ItemListCircleTopic item = mAdapter.getItem(position);
            ActivityChat.redirectToActivityHasTop(mActivity, mQueue, item.circleId, item.id, false);
        }
    }

    /**
     * Like and comment buttons inside a row reuse the same actions as the long-press menu.
     */
    @Override
    public void onClickUp(int position) {
        upCircleData(position);
    }

    @Override
    public void onClickComment(int position) {
        commentCircleData(position);
    }

    @Override
    public void onLoadImage() {
        // The adapter's image request goes through the handler instead of loading at once.
        mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
    }

    @Override
    public void onRefresh() {
        // Records the start so sendMsgDelay can keep the spinner up for the minimum time.
        mStartRefreshTime = System.currentTimeMillis();
        getDataFromService();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Images are loaded only when scrolling stops, not on every scroll step.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (layRefresh != null) {
            View firstView = view.getChildAt(firstVisibleItem);
            // Swipe refresh is enabled only when the list is at its very top: the first row is
            // item 0 and its top sits at the padding edge, or no child is laid out yet.
            if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == view.getPaddingTop())) {
                layRefresh.setEnabled(true);
            } else {
                layRefresh.setEnabled(false);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_IMAGES:
                    mAdapter.loadImage();
                    break;
                case MSG_GET_DATA_SUCCESS:
                    layRefresh.setRefreshing(false);
                    // Shows mItems, which getDataFromService has just refilled with the server's
                    // list.
                    mAdapter.notifyDataSetChanged(mItems);
                    break;
                case MSG_GET_DATA_FAIL:
                    layRefresh.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends at once when more than DEFAULT_DELAY_TIME has passed since the swipe, otherwise waits
     * out the rest; a reply 400 ms after a swipe is posted 1100 ms later.
     */
    private void sendMsgDelay(int msg) {
        if (System.currentTimeMillis() - mStartRefreshTime > DEFAULT_DELAY_TIME) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, DEFAULT_DELAY_TIME - (System.currentTimeMillis() - mStartRefreshTime));
        }
    }

}
