/*
 * Lists one member's blood-pressure readings with pull-to-refresh and paged loading. On creation
 * it shows any cached response for that member, then requests the first page from the server.
 * Later refreshes and footer load-more requests go through the same getDataFromService. Network
 * and cache outcomes are posted as message codes to mHandler, which updates the adapter, the
 * footer's has-more flag and the swipe spinner. Server results pass through
 * sendHandlerMSGWithDelay, which keeps a pull-to-refresh spinner up for at least 1.5 seconds. Only
 * successful first-page responses are written to the cache, keyed per member.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodPressure;
import com.drasavia.yunlehui.health.adapter.AdapterHealthDataBloodPressure;
import com.drasavia.yunlehui.health.entity.ItemHealthData;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentHealthDataBloodPressureList extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {
    /**
     * The member id is appended to this key, so each member has a separate cached response.
     */
    private static final String DB_CACHE_KEY = "blood_pressure_list_data";
    private static final String ARGS_ITEM = "args_item";


    private View mView;
    /**
     * Cast from getActivity(), so this fragment must be hosted by ActivityHealthDataBloodPressure,
     * which also supplies the request queue.
     */
    private ActivityHealthDataBloodPressure mActivity;
    private ItemHealthPerson mItem;
    private SwipeRefreshLayout swipeData;
    private FooterListView lvData;
    private AdapterHealthDataBloodPressure mAdapter;
    /**
     * Each parse replaces this list rather than appending to it, so after a load-more it holds
     * only the newest page.
     */
    private List<ItemHealthData> mItems;

    private RequestQueue mQueue;
    /**
     * Set only in onRefresh and stays 0 until the first pull, so results of the initial load are
     * never delayed.
     */
    private long mRefreshStartTime;

    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private final int MSG_SHOW_SWIPE = 234;


    /**
     * This page size is sent as "count", passed to the footer list and used for the has-more
     * threshold.
     */
    private int mDefaultLoadNumber = 20;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed when the last page held more than half of the
                    // requested size: with 20 requested, 11 or more rows means more, and 10 or
                    // fewer means the end.
                    lvData.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    swipeData.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeData.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    // Uses the adapter's more-variant, passing mItems, which at this point holds
                    // only the newest page.
                    mAdapter.notifyDataSetChangedMore(mItems);
                    lvData.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    lvData.setLoadError();
                    break;
                case MSG_SHOW_SWIPE:
                    swipeData.setRefreshing(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static FragmentHealthDataBloodPressureList getFragment(ItemHealthPerson item) {
        FragmentHealthDataBloodPressureList fragment = new FragmentHealthDataBloodPressureList();
        Bundle argument = new Bundle();
        argument.putSerializable(ARGS_ITEM, item);
        fragment.setArguments(argument);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_data_blood_pressure_list, null);

        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityHealthDataBloodPressure) getActivity();

        mQueue = mActivity.getRequestQueue();

        mAdapter = new AdapterHealthDataBloodPressure(mActivity);

        mItem = (ItemHealthPerson) getArguments().getSerializable(ARGS_ITEM);

        mItems = new ArrayList<>();

    }

    private void initView() {

        swipeData = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_health_data);
        swipeData.setColorSchemeResources(R.color.base_blue);

        lvData = (FooterListView) mView.findViewById(R.id.lv_health_data_content);
        lvData.initVariable(mDefaultLoadNumber, 3, this, swipeData);
        lvData.setAdapter(mAdapter);
    }

    private void initListener() {
        swipeData.setOnRefreshListener(this);
    }

    /**
     * The cache is read first so stored rows can appear at once; the server load that follows
     * replaces them on success.
     */
    private void bindData() {
        getDataFromCache();
        getDataFromService(false);
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mItem.id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // An empty or missing cache entry is skipped without any message.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        // Only a response code of 0 counts as success, the same check the server
                        // path uses.
                        if (base.cn == 0) {
                            mItems = ItemHealthData.parserBloodPressureList(base.data);
                            // Updates the adapter directly rather than going through mHandler.
                            mAdapter.notifyDataSetChanged(mItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A cached entry that fails to parse is reported with the same
                        // network-error toast as a failed request.
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                    }
                }
            }
        });
    }

    private void getDataFromService(final boolean isLoadMore) {
        // The spinner is shown up front only while mItems is still empty, e.g. when no cached rows
        // were shown.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }

        HashMap<String, String> mParams = VolleyUtils.getBaseHttpParams();
        mParams.put("healthUserId", String.valueOf(mItem.id));
        // Load-more continues from the rows already in the adapter: with 20 rows shown, start is
        // 20. A refresh or the initial load always starts at 0.
        mParams.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        mParams.put("count", String.valueOf(mDefaultLoadNumber));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/health/get-blood-pressure-statistics-list", mParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemHealthData.parserBloodPressureList(base.data);
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MORE_DATA_SUCCESS : MSG_LOAD_DATA_SUCCESS);
                        // Only first pages are cached, so the stored response always starts at
                        // offset 0.
                        if (!isLoadMore) {
                            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mItem.id, response);
                        }
                        // Returning skips the failure message below; a non-zero code or any parse
                        // exception falls through to it.
                        return;
                    }
                } catch (Exception e) {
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
    public void onRefresh() {
        // Records the start time that sendHandlerMSGWithDelay measures the 1.5 second minimum
        // against.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // A footer tap retries the next page whatever its status, e.g. after setLoadError marked
        // the footer.
        getDataFromService(true);
    }

    /**
     * 距离刷新开始不足 1.5 秒时，延时到满 1.5 秒再发送 msg，
     * 否则立即发送
     *
     * @param msg 返回的结果
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int mDefaultLoadTime = 1500;
        // Example: a result arriving 400 ms after a pull is delayed by 1100 ms, while one arriving
        // after 1600 ms is sent at once. Load-more reuses the last refresh's start time, so its
        // results are normally sent immediately.
        if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
