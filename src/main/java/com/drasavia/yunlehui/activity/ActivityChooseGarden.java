/*
 * Shows a searchable, paged list of gardens for the user's city and lets the user join one.
 * onResume reads the city from preferences and loads the first page, and typing, pull-to-refresh
 * and the list footer all call getDataFromService. Its network callbacks post message codes to
 * mHandler, which updates the adapter, the spinner and the footer. Joining sends a tagged request
 * behind a wait dialog, and success marks the row and closes the screen. mRefreshStartTime is
 * shared by refresh and join so that sendMsgDelay can hold results until at least 1.5 seconds have
 * passed.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListChooseGarden;
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityChooseGarden extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, TextWatcher, FooterListView.OnLoadMoreListener {

    private Activity mActivity;

    private View layBack;
    private View layChooseCity;
    private TextView tvCity;

    private List<ItemGarden> mItems;
    private AdapterListChooseGarden mAdapter;

    private SwipeRefreshLayout swipeLayout;
    private FooterListView lvGardens;
    private EditText etSearch;
    private ImageView ivCancel;

    private String mCityName;
    private Dialog dialogWait;

    /**
     * Read from saved preferences only when a first page is requested, then reused unchanged by
     * load-more requests.
     */
    private float mLongitude;   //   经度
    private float mLatitude;    //   纬度

    /**
     * Message codes handled by mHandler; each request outcome posts exactly one of them.
     */
    private final int MSG_LOAD_SUCCESS = 1001;
    private final int MSG_LOAD_ERROR = 1002;
    private final int MSG_LOAD_MORE_SUCCESS = 1003;
    private final int MSG_LOAD_MORE_ERROR = 1004;
    private final int MSG_JOIN_GARDEN_SUCCESS = 1005;

    private RequestQueue mQueue;

    //   Volley通讯Tag
    private final String VOLLEY_TAG_JOIN_GARDEN = "volley_tag_join_garden";

    /**
     * Start of the current pull-to-refresh or join; sendMsgDelay measures from it. Loads started
     * by onResume or typing leave it unchanged, and its initial value of 0 lets their results post
     * at once.
     */
    private long mRefreshStartTime;

    /**
     * Page size, and also the threshold for more pages: a returned page with more than half of it
     * (more than 10 items) sets hasMore.
     */
    private int mDefaultLoadCount = 20;    //   加载请求数量

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called with a non-activity context.
     */
    public static void redirectToActivity(Context context) {
        Intent it = new Intent(context, ActivityChooseGarden.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView uses mActivity, and the dialog listener uses mQueue from
        // initVariable; initListener needs the views from initView.
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue's dispatchers so requests are no longer processed once the activity
            // is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterListChooseGarden(mActivity);
    }

    private void initView() {
        setContentView(R.layout.activity_choose_garden);
        layBack = findViewById(R.id.lay_title_back);
        layChooseCity = findViewById(R.id.lay_choose_garden_city);
        tvCity = (TextView) findViewById(R.id.tv_choose_garden_city);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_choose_garden);
        swipeLayout.setColorSchemeResources(R.color.base_blue);
        lvGardens = (FooterListView) findViewById(R.id.lv_choose_garden);
        // Passes the page size and this activity as the load-more listener, with the swipe layout,
        // to the footer list.
        lvGardens.initVariable(mDefaultLoadCount, 3, this, swipeLayout);
        etSearch = (EditText) findViewById(R.id.et_choose_garden_search);
        ivCancel = (ImageView) findViewById(R.id.iv_choose_garden_search_cancel);
        // 加入社区提示框
        dialogWait = DialogUtils.createProgressDialog(mActivity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQueue.cancelAll(VOLLEY_TAG_JOIN_GARDEN);
            }
        });
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layChooseCity.setOnClickListener(this);
        swipeLayout.setOnRefreshListener(this);
        etSearch.addTextChangedListener(this);
        lvGardens.setOnItemClickListener(this);
        ivCancel.setOnClickListener(this);
        etSearch.setOnFocusChangeListener(this);
    }

    private void bindData() {
        // Starts a location update early; the first page still uses whatever coordinates are
        // already saved.
        LocationUtils.getInstance().updateLocation();
        lvGardens.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 通知下拉刷新控件正在加载中
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
        // The user's chosen city wins; the located city is the fallback, and if both are empty an
        // empty cityName is sent.
        mCityName = SPUtils.getInstance().getString("user_city", "");
        if (TextUtils.isEmpty(mCityName)) {
            mCityName = SPUtils.getInstance().getString("location_city", "");
        }
        tvCity.setText(mCityName);
        YLHZhugeStatisticalTools.updateIdentifyUser(mActivity, "城市", mCityName);
        // Every resume reloads the first page with an empty keyword, whatever the search box
        // holds.
        getDataFromService("",false);
    }

    /**
     * For load-more, start is the number of rows already in the adapter, e.g. 20 rows shown gives
     * start=20, count=20. A first page starts at 0, refreshes the coordinates from preferences and
     * triggers a location update for later loads.
     */
    private void getDataFromService(String keyWord, final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (isLoadMore) {
            params.put("start", "" + mAdapter.getCount());
            params.put("count", "" + mDefaultLoadCount);
        } else {
            mLongitude = SPUtils.getInstance().getFloat("location_longitude", 0);
            mLatitude = SPUtils.getInstance().getFloat("location_latitude", 0);
            LocationUtils.getInstance().updateLocation();
            params.put("start", "0");
            params.put("count", "" + mDefaultLoadCount);
        }
        params.put("cityName", mCityName);
        params.put("communityName", keyWord);
        // Sent as "longitude,latitude"; with no saved location both default to 0, giving
        // "0.0,0.0".
        params.put("coordinate", mLongitude + "," + mLatitude);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-list-info", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        // Holds only the page just received; the handler decides whether the
                        // adapter replaces or appends it.
                        mItems = ItemGarden.parserGardenList(base.data);
                        if (isLoadMore) {
                            sendMsgDelay(MSG_LOAD_MORE_SUCCESS);
                        } else {
                            // First-page success is posted immediately, while every error result
                            // goes through sendMsgDelay.
                            mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                        }
                    } else {
                        if (isLoadMore) {
                            sendMsgDelay(MSG_LOAD_MORE_ERROR);
                        } else {
                            sendMsgDelay(MSG_LOAD_ERROR);
                        }
                    }
                } catch (JSONException e) {
                    if (isLoadMore) {
                        sendMsgDelay(MSG_LOAD_MORE_ERROR);
                    } else {
                        sendMsgDelay(MSG_LOAD_ERROR);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isLoadMore) {
                    sendMsgDelay(MSG_LOAD_MORE_ERROR);
                } else {
                    sendMsgDelay(MSG_LOAD_ERROR);
                }
            }
        });
    }

    /**
     * Created during field initialization, so it handles messages on the main thread, where views
     * may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    swipeLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged(mItems);
                    // With a page size of 20 the limit is 10: 11 returned items keep loading more
                    // enabled, while 10 or fewer turn it off.
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvGardens.setHasMore(true);
                    } else {
                        lvGardens.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_ERROR:
                    // The list already shown is kept; only the spinner stops.
                    ToastUtils.show(R.string.toast_network_error);
                    swipeLayout.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    // Appends the new page to the rows already in the adapter.
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    if (mItems.size() > mDefaultLoadCount / 2) {
                        lvGardens.setHasMore(true);
                    } else {
                        lvGardens.setHasMore(false);
                    }
                    break;
                case MSG_LOAD_MORE_ERROR:
                    // Puts the footer in its error state; tapping it calls onClickFooter to try
                    // again.
                    lvGardens.setLoadError();
                    break;
                case MSG_JOIN_GARDEN_SUCCESS:
                    // Dismissing the dialog triggers its cancel listener, and finish cancels the
                    // join tag again.
                    if (dialogWait != null) {
                        dialogWait.dismiss();
                    }
                    finish();
                    break;
            }
        }
    };

    // 刷新列表
    private void refreshList(int position) {
        // Marks only index position as joined and clears isJoined on every other item, so one row
        // shows as joined.
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).isJoined = (position == i);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 加入小区
     */
    private void joinGarden(int id, final int position) {
        // Test accounts get a message and no request is sent.
        if (Constants.isTestIn()) {
            //   测试账号不能切换小区
            ToastUtils.show("Testing account can not change garden");
        } else {
            dialogWait.show();
            // Resets the timer so the success message waits until the wait dialog has shown for at
            // least 1.5 seconds.
            mRefreshStartTime = System.currentTimeMillis();
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("communityId", id + "");
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/join-community", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // Stops any pull-to-refresh spinner still running when the join answer
                    // arrives.
                    swipeLayout.setRefreshing(false);
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                        if (base.cn == 0) {
                            ToastUtils.show(base.message);
                            ItemGarden.parserJoinGarden(base.data);
                            refreshList(position);
                            // The delayed message later dismisses the dialog and finishes the
                            // activity.
                            sendMsgDelay(MSG_JOIN_GARDEN_SUCCESS);
                            // Logged after the join response is parsed, recording the garden name
                            // that SPUtils holds at that moment.
                            YLHZhugeStatisticalTools.updateSwitchGardenEvent(ActivityChooseGarden.this.mActivity, "切换后社区", SPUtils.getInstance().getCurrentGarden().name);

                        } else {
                            ToastUtils.show(base.message);
                            dialogWait.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_network_error);
                        dialogWait.dismiss();
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    ToastUtils.show(R.string.toast_network_error);
                    dialogWait.dismiss();
                }
            }, VOLLEY_TAG_JOIN_GARDEN);
        }
    }

    @Override
    public void finish() {
        // Cancels the join request on every exit path: back, the already-a-member case and join
        // success.
        mQueue.cancelAll(VOLLEY_TAG_JOIN_GARDEN);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.lay_choose_garden_city:
                ActivityChooseCity.redirectToActivity(this);
                break;
            case R.id.iv_choose_garden_search_cancel:
                // Clearing the text fires afterTextChanged, which reloads the first page with an
                // empty keyword.
                etSearch.setText("");
                etSearch.clearFocus();
                ScreenUtils.closeEdit(this);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // INVISIBLE rather than GONE keeps the search row's layout the same when the icon hides.
        if (hasFocus) {
            ivCancel.setVisibility(View.VISIBLE);
        } else {
            ivCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // The reset timer delays only error results; a successful first page is still posted
        // immediately.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(etSearch.getText().toString(),false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemGarden garden = mAdapter.getItem(position);
        // Compares with the saved garden id (0 if none); choosing the current garden shows a
        // message and closes without a request.
        if (garden.id != SPUtils.getInstance().getInt("garden_id", 0)) {
            YLHZhugeStatisticalTools.updateSwitchGardenEvent(this.mActivity, "切换前社区", SPUtils.getInstance().getCurrentGarden().name);
            joinGarden(garden.id, position);
        } else {
            ToastUtils.show(R.string.toast_choose_garden_already_member);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit, including deletions, sends a new first-page request filtered by the full
        // current text.
        getDataFromService(s.toString(),false);
    }

    @Override
    public void onLoadMore() {
        // Uses the current search text so the next page matches the same filter as the rows
        // already shown.
        getDataFromService(etSearch.getText().toString(),true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Restarts loading whatever the footer status was.
        lvGardens.startLoadingMore();
    }

    // 保证加载状态至少显示一段时间后再发送消息
    private void sendMsgDelay(int msg) {
        // If 1500 ms have passed since mRefreshStartTime the message posts now; otherwise it waits
        // for the rest. For example, a start 400 ms ago gives a delay of 1100 ms.
        int mDefaultLoadTime = 1500;
        if (System.currentTimeMillis() - mDefaultLoadTime > mRefreshStartTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
