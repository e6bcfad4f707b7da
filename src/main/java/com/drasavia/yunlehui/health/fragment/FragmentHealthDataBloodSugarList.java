/*
 * Shows a paged list of blood sugar records for the health person passed in the arguments. When
 * the view is created, it first fills the adapter from a locally cached response keyed by that
 * person's id. It then posts a request to the server for the first page. Pull-to-refresh,
 * load-more and footer clicks all go through getDataFromService and differ only in the start
 * offset. Network results become handler messages, so the adapter, footer and spinner are updated
 * in handleMessage. sendHandlerMSGWithDelay holds those messages back so a refresh spinner stays
 * visible for at least mMinLoadTime milliseconds after onRefresh. mItems is shared by the cache,
 * network and handler paths and holds the most recently parsed list.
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
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodSugar;
import com.drasavia.yunlehui.health.adapter.AdapterHealthDataBloodSugar;
import com.drasavia.yunlehui.health.entity.ItemHealthData;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentHealthDataBloodSugarList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterListView.OnLoadMoreListener {

    /**
     * Only a prefix: the person id is appended so each person gets a separate cache entry, e.g. id
     * 42 gives "blood_sugar_list_data42".
     */
    private static final String DB_CACHE_KEY = "blood_sugar_list_data";

    //Msg
    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;
    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;
    private final int MSG_SHOW_SWIPE = 234;

    private View mView;
    private ActivityHealthDataBloodSugar mActivity;
    private ItemHealthPerson mItem;
    private RequestQueue mQueue;
    private FooterListView lvData;
    private SwipeRefreshLayout swipeData;
    private AdapterHealthDataBloodSugar mAdapter;
    private List<ItemHealthData> mItems;
    /**
     * Page size sent to the server as "count". Half of it (10) is also the threshold above which
     * the footer keeps offering more.
     */
    private int mDefaultLoadNumber = 20;
    /**
     * Stays zero until the first onRefresh, so messages from the initial load are sent at once
     * because the elapsed time already exceeds mMinLoadTime.
     */
    private long mRefreshStartTime;

    private static final String ARGS_ITEM = "args_item";

    /**
     * Stores the person in the arguments. initVariable casts the host to
     * ActivityHealthDataBloodSugar and reads the person back from these arguments, so the fragment
     * must be created here and hosted by that activity.
     */
    public static FragmentHealthDataBloodSugarList getFragment(ItemHealthPerson item) {
        FragmentHealthDataBloodSugarList fragment = new FragmentHealthDataBloodSugarList();
        Bundle data = new Bundle();
        data.putSerializable(ARGS_ITEM, item);
        fragment.setArguments(data);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_data_blood_sugar_list, null);
        // Order matters: initVariable supplies the queue, adapter and person that initView and
        // bindData rely on.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityHealthDataBloodSugar) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterHealthDataBloodSugar(mActivity);
        mItem = (ItemHealthPerson) getArguments().getSerializable(ARGS_ITEM);
        mItems = new ArrayList<ItemHealthData>();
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

    private void bindData() {
        // The cache is read before the request so earlier rows can show while the server call
        // runs. If the cache has already filled mItems, getDataFromService does not force the
        // spinner on.
        getDataFromCache();
        getDataFromService(false);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed only when the latest list holds over half a page: 20
                    // rows gives true, 10 or fewer gives false.
                    lvData.setHasMore(mItems.size() > (mDefaultLoadNumber / 2) ? true : false);
                    swipeData.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    mAdapter.notifyDataSetChangedMore(mItems);
                    lvData.setHasMore(mItems.size() > (mDefaultLoadNumber / 2) ? true : false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeData.setRefreshing(false);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    lvData.setLoadError();
                    break;
                // Sent immediately, not delayed, when a request starts while the list is empty.
                case MSG_SHOW_SWIPE:
                    swipeData.setRefreshing(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mItem.id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // An empty or missing cache entry leaves the list unchanged. A cached body whose
                // cn is not 0 is ignored silently. A parse exception shows the network error toast
                // through MSG_LOAD_DATA_FAIL.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                        if (base.cn == 0) {
                            mItems = ItemHealthData.parserBloodSugarList(base.data);
                            mAdapter.notifyDataSetChanged(mItems);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                    }
                }
            }
        });
    }

    private void getDataFromService(final boolean isLoadMore) {
        // The spinner is forced on only when nothing is displayed yet. During a user
        // pull-to-refresh, SwipeRefreshLayout shows it by itself.
        if (mItems.size() == 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
        }
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("healthUserId", String.valueOf(mItem.id));
        // Load-more starts from the adapter's current row count: with 20 rows shown, start is 20
        // and count is 20. A refresh always restarts at 0.
        params.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
        params.put("count", String.valueOf(mDefaultLoadNumber));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/health/get-blood-sugar-page-statistics-list", params,
                new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    if (base.cn == 0) {
                        mItems = ItemHealthData.parserBloodSugarList(base.data);
                        // A cn of 0 is treated as success. Any other cn, or a parse exception,
                        // falls through to the failure message below.
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MORE_DATA_SUCCESS : MSG_LOAD_DATA_SUCCESS);
                        if (!isLoadMore) {
                            // Only first-page responses are cached, so the cache matches what a
                            // fresh open would show. The raw response body is stored and parsed
                            // again on the next open.
                            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mItem.id, response);
                        }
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
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        getDataFromService(true);
    }

    private int mMinLoadTime = 1500;

    /**
     * Posts the message no earlier than mMinLoadTime after the last onRefresh. A response arriving
     * 400 ms after the refresh is posted with a 1100 ms delay; one arriving after 2000 ms is sent
     * at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        if ((System.currentTimeMillis() - mRefreshStartTime) > mMinLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg,
                    mMinLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
