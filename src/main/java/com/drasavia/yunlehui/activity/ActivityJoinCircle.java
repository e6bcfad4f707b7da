/*
 * Shows a pageable list of circles fetched from the server, and tapping a row subscribes to or
 * unsubscribes from that circle. The first load and pull-to-refresh request from offset zero,
 * while load-more requests from the adapter's current count. Each response is parsed into mItems
 * and handed as a message to the main-thread handler, which updates the adapter and the list
 * footer. Refresh results are held back by sendMsgDelay so the spinner stays visible for at least
 * 1.5 seconds after a pull. Join and quit requests mark the row as loading, then either flip its
 * status or clear the loading state.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListCircles;
import com.drasavia.yunlehui.entity.ItemListCircle;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Lists circles and lets the user join or quit them.
 */
public class ActivityJoinCircle extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener {

    /**
     * Message codes for mHandler; each pairs a first-page or next-page request with its outcome.
     */
    private final int MSG_LOAD_DATA_SUCCESS = 1001;
    private final int MSG_LOAD_DATA_FAIL = 1002;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 1003;
    private final int MSG_LOAD_MORE_DATA_FAIL = 1004;

    /**
     * Page size sent as "count"; half of it is also the threshold for deciding whether more pages
     * exist.
     */
    private int mDefaultLoadCount = 30;
    /**
     * Set only by onRefresh; it stays 0 for the first load, so sendMsgDelay delivers that result
     * at once.
     */
    private long mStartRefreshTime;

    private View layBack;
    private SwipeRefreshLayout swipeLayout;
    private FooterListView lvCircles;
    private AdapterListCircles mAdapter;
    private List<ItemListCircle> mItems;
    private RequestQueue mQueue;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityJoinCircle.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_circle);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so no further requests are dispatched after the screen is gone.
        mQueue.stop();
    }

    private void initVariable() {
        mQueue = Volley.newRequestQueue(this);
        mAdapter = new AdapterListCircles(this);
        mItems = new ArrayList<>();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_add_circle_back);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_join_circle);
        swipeLayout.setColorSchemeResources(R.color.base_blue);
        lvCircles = (FooterListView) findViewById(R.id.lv_join_circle_content);
        lvCircles.initVariable(mDefaultLoadCount, 3, this, swipeLayout);
        lvCircles.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvCircles.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFormService(false);
    }

    /**
     * Requests one page of circles; isLoadMore picks both the start offset and which message the
     * result becomes.
     */
    private void getDataFormService(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            params.put("start", "" + 0);
        } else {
            // The next page starts after the rows already shown, e.g. 30 rows loaded gives
            // start=30.
            params.put("start", "" + mAdapter.getCount());
        }
        params.put("count", "" + mDefaultLoadCount);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/get-circles-list",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                // Holds only the page just parsed, not the whole list; the handler
                                // passes it to the adapter either to replace or to add to the
                                // rows.
                                mItems = ItemListCircle.parserCircleList(base.data);
                                if (!isLoadMore) {
                                    sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
                                } else {
                                    // Load-more success skips the refresh delay, but its failure
                                    // below still goes through sendMsgDelay.
                                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached when cn is non-zero or parsing threw, so both cases are reported
                        // as a failed load.
                        if (!isLoadMore) {
                            sendMsgDelay(MSG_LOAD_DATA_FAIL);
                        } else {
                            sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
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
     * Toggles membership for the row at position, using the item's hasIn flag to choose the
     * request type.
     */
    private void joinOrQuitCircle(final int position) {
        final ItemListCircle item = mAdapter.getItem(position);
        // Marks the row busy and redraws so the adapter can show it as loading while the request
        // runs.
        item.isLoading = true;
        mAdapter.notifyDataSetChanged();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circlesId", item.id + "");
        // hasIn 0 sends subscribe; any other value sends unsubscribe.
        if (item.hasIn == 0) {
            params.put("type", "subscribe");
        } else {
            params.put("type", "unsubscribe");
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/subscribe",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                // Only a zero cn flips the row's status, followed by the server's
                                // message as a toast.
                                mAdapter.changeItemStatus(position);
                                ToastUtils.show(base.message);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A non-zero cn or an unparsable body clears the row's loading state
                        // without changing its status.
                        mAdapter.stopItemLoading(position);
                        ToastUtils.show(R.string.toast_network_error);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mAdapter.stopItemLoading(position);
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions at or past the adapter's count so getItem is only called for real
        // items.
        if (position < mAdapter.getCount()) {
            joinOrQuitCircle(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Records the pull time so sendMsgDelay can keep the spinner visible for a minimum period.
        mStartRefreshTime = System.currentTimeMillis();
        getDataFormService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFormService(true);
    }

    /**
     * Runs on the main thread, so every view and adapter update from the network callbacks goes
     * through here.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    swipeLayout.setRefreshing(false);
                    // Reports more pages while the page holds at least half the page size: with
                    // 30, a page of 15 items keeps load-more on and 14 turns it off.
                    lvCircles.setHasMore(!(mDefaultLoadCount / 2 > mItems.size()));
                    mAdapter.notifyDataSetChanged(mItems);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    swipeLayout.setRefreshing(false);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    lvCircles.setHasMore(!(mDefaultLoadCount / 2 > mItems.size()));
                    // Uses the same half-page rule as a refresh, but hands the page to the
                    // adapter's load-more update instead of the replacing one.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    // Puts the footer into its error state; the page that failed is not retried
                    // here.
                    lvCircles.setLoadError();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Delivers msg no sooner than 1500 ms after the last pull-to-refresh began.
     */
    private void sendMsgDelay(int msg) {
        int defaultLoadTime = 1500;
        // Once the window has already passed, for example on the first load where
        // mStartRefreshTime is 0, the message is sent immediately.
        if (System.currentTimeMillis() - mStartRefreshTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            // Waits out the rest of the window, e.g. a response 400 ms after the pull is delivered
            // 1100 ms later.
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mStartRefreshTime));
        }
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Ignores the reported footer status and asks the list to start loading more.
        lvCircles.startLoadingMore();
    }

}
