/*
 * Shows the key card packages the user can apply for in a pull-to-refresh list that loads in
 * pages, and sends an apply request when an entry's button is tapped. On create it fills the list
 * from a database cache kept per garden id, then asks the server for the first page. Later pages
 * are fetched when the footer list asks for more. Network callbacks store the parsed page in
 * mItems and post a message to mHandler, whose cases push mItems into the adapter, so mItems holds
 * only the most recently parsed page. First-page results after a refresh are held back until 1.5
 * seconds have passed since the refresh began.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import com.drasavia.yunlehui.adapter.AdapterListKeysApply;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemKeyApply;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

/**
 * 申请钥匙卡包.
 */
public class ActivityKeysApply extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterListKeysApply.OnApplyClicked, FooterListView.OnLoadMoreListener {
    /**
     * Prefix of the cache key. The garden id read from SPUtils is appended so each garden keeps
     * its own cached first page, e.g. garden 7 uses keys_apply_list7.
     */
    private static final String DB_CACHE_KEY = "keys_apply_list";

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private SwipeRefreshLayout swipeApply;
    private FooterListView lvApply;
    private View layEmpty;

    private AdapterListKeysApply mAdapter;

    /**
     * Message codes handled by mHandler: the MODE pair reports load-more results, and the others
     * report first-page results and a missing network.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MODE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MODE_DATA_FAIL = 24;
    private final int MSG_NETWORK_BREAK = 500;
    private final int MSG_SHOW_SWIPE = 234;

    private List<ItemKeyApply> mItems;

    /**
     * Page size sent as count on every list request. Half of it (10) is the threshold refreshList
     * and refreshMore use to decide whether more pages may exist.
     */
    private int mDefaultLoadNumber = 20;

    /**
     * Time of the last pull-to-refresh. It stays 0 for the load started in onCreate, so that first
     * result is never delayed by sendHandlerMSGWithDelay.
     */
    private long mRefreshStartTime;

    /**
     * 页面跳转.
     *
     * @param context
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityKeysApply.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keys_apply);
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

        mAdapter = new AdapterListKeysApply(mActivity, this);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        swipeApply = (SwipeRefreshLayout) findViewById(R.id.swipe_keys_apply);
        lvApply = (FooterListView) findViewById(R.id.lv_keys_apply);
        // Hands the page size, this activity as load-more listener and the swipe layout to the
        // footer list.
        lvApply.initVariable(mDefaultLoadNumber, 3, this, swipeApply);
        layEmpty = findViewById(R.id.lay_keys_apply_empty);

        swipeApply.setColorSchemeResources(R.color.base_blue);

        lvApply.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeApply.setOnRefreshListener(this);
    }


    /**
     * The cache read is started before the server request so stored rows can show while it runs; a
     * server success later replaces them.
     */
    private void bindData() {
        getDataFromCache();
        getDataFromService();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("garden_id", 0), new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // Null or empty means nothing is cached for this garden. A parse failure is only
                // logged, leaving the list as it was.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        mItems = ItemKeyApply.parserKeyApplyList(base.data);
                        refreshList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService() {
        // Without a connection only a toast is shown through MSG_NETWORK_BREAK, and no request is
        // made.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            // The first page always starts at offset 0 and asks for mDefaultLoadNumber rows.
            params.put("start", "" + 0);
            params.put("count", "" + mDefaultLoadNumber);

            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/door/get-keychains-list", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                        // cn 0 marks success; any other value is reported as a load failure.
                        if (base.cn == 0) {
                            mItems = ItemKeyApply.parserKeyApplyList(base.data);
                            // A null parse result is reported as a failure, yet the raw response
                            // is still written to the cache below because cn was 0.
                            if (mItems != null) {
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                            } else {
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                            }
                            // Caches the raw response text, not the parsed list, so
                            // getDataFromCache reparses it with the same parsers.
                            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getInt("garden_id", 0), response);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    ToastUtils.show(R.string.toast_network_error);
                    swipeApply.setRefreshing(false);
                }
            });
        }
    }

    private void getMoreDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The offset is the number of rows already in the adapter, e.g. 20 shown rows ask for rows
        // 20 to 39.
        params.put("start", "" + mAdapter.getCount());
        params.put("count", "" + mDefaultLoadNumber);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/door/get-keychains-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemKeyApply.parserKeyApplyList(base.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_FAIL);
            }
        });
    }

    /**
     * Replaces the adapter contents with mItems and sets whether the footer may offer more. More
     * than half a page counts as possibly more, so 12 rows of 20 enable it and 8 disable it.
     */
    private void refreshList() {
        mAdapter.notifyDataSetChanged(mItems);
        if (mItems.size() > mDefaultLoadNumber / 2) {
            lvApply.setHasMore(true);
        } else {
            lvApply.setHasMore(false);
        }
    }

    /**
     * Uses the same threshold as refreshList, but passes mItems to the adapter's append path, so
     * the check looks only at the newly loaded page.
     */
    private void refreshMore() {
        mAdapter.notifyDataSetChangedMore(mItems);
        if (mItems.size() > mDefaultLoadNumber / 2) {
            lvApply.setHasMore(true);
        } else {
            lvApply.setHasMore(false);
        }
    }

    /**
     * Created on the activity's thread, so Volley results reach the views through these messages.
     * Load success shows the empty layout when the page has no rows and stops the spinner, and a
     * load-more failure puts the footer into its error state.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    refreshList();
                    if (mItems.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layEmpty.setVisibility(View.GONE);
                    }
                    swipeApply.setRefreshing(false);
                    break;
                case MSG_LOAD_MODE_DATA_SUCCESS:
                    refreshMore();
                    break;
                case MSG_LOAD_MODE_DATA_FAIL:
                    lvApply.setLoadError();
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeApply.setRefreshing(false);
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeApply.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onRefresh() {
        // Stamped before the request so sendHandlerMSGWithDelay can measure how long the spinner
        // has been shown.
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

    /**
     * Keeps the refresh spinner up for at least 1500 ms from mRefreshStartTime. A reply 400 ms
     * after the pull is posted with a 1100 ms delay, while one after 2000 ms is posted at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        final int mDefaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }


    @Override
    public void onApplyClicked(final int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mAdapter.getItem(position).id);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/door/apply-key-package", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        // On success the row is marked APPLYING locally and redrawn without
                        // refetching the list. Refusals, parse errors and network errors leave the
                        // row unchanged and show nothing.
                        mAdapter.getItem(position).status = ItemKeyApply.ApplyStatus.APPLYING;
                        mAdapter.notifyDataSetChanged();
                        // When the reply's data carries resource 1, the server message is shown in
                        // a dialog whose confirm button opens the profile page; cancel only closes
                        // it.
                        if (response.contains("data\":{\"resource\":1}}")) {
                            Dialog d = DialogUtils.createConfirmDialogWithTitle(mActivity, "提醒", base.message, "取消", "进入编辑", new DialogUtils.OnDialogButtonClickListener() {
                                @Override
                                public void onConfirm() {
                                    ActivityProfile.redirectToActivity(mActivity);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            d.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    @Override
    public void onLoadMore() {
        getMoreDataFromService();
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        lvApply.startLoadingMore();
    }
}
