/*
 * Shows a paged list of either daily step records or heart-rate records for the current user,
 * chosen by the Type stored in the fragment arguments. On creation it paints any cached first page
 * from the local database, then requests page one from the server. Pull-to-refresh repeats that
 * request, and the list footer asks for further pages at an offset equal to the adapter's row
 * count. Network callbacks only parse into mItems and post a message, delayed so a refresh spinner
 * stays up at least 1500 ms; the Handler then updates the adapter, footer and empty view.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.health.activity.ActivityHealthHome;
import com.drasavia.yunlehui.health.adapter.AdapterHealthHomeExerciseList;
import com.drasavia.yunlehui.health.entity.ItemHealthExercise;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 健康主页 - 运动 - 步数列表/心率列表
 */
public class FragmentHealthHomeExerciseList extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {

    /**
     * Selects the server endpoint and the parser, and its name becomes part of the cache key, so
     * step and heart-rate data are cached apart.
     */
    public enum Type {Steps, HeartRate}

    private static final String ARGS_TYPE = "args_type";

    private ActivityHealthHome mActivity;
    private RequestQueue mQueue;

    private View mView;
    private SwipeRefreshLayout swipeExercise;
    private FooterListView lvExercise;
    private View layEmpty;

    /**
     * Holds only the most recently parsed batch, not every row shown: after a load-more it is
     * replaced by the new page, which the Handler hands to the adapter to append.
     */
    private List<ItemHealthExercise> mItems;
    private AdapterHealthHomeExerciseList mAdapter;

    private Type mType;//步数/心率

    private final int MSG_LOAD_DATA_SUCCESS = 11;
    private final int MSG_LOAD_DATA_FAIL = 12;

    private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
    private final int MSG_LOAD_MORE_DATA_FAIL = 24;

    private final int MSG_NETWORK_BREAK = 500;

    /**
     * Set only by onRefresh; while it stays 0 the elapsed time is always over 1500 ms, so the
     * first load posts its result at once.
     */
    private long mRefreshStartTime;

    /**
     * Combined with the current user id and the Type name, so each user and list type has its own
     * cache entry.
     */
    private final String DB_CACHE_KEY = "db_cache_health_home_exercise_list";

    /**
     * Page size sent as count; half of it, 15, is also the batch size at or below which the footer
     * reports no more pages.
     */
    private int mDefaultLoadNumber = 30;

    /**
     * Keeping the type in the arguments bundle lets initVariable read it back, also when the
     * system recreates the fragment.
     */
    public static FragmentHealthHomeExerciseList getFragment(Type type) {
        FragmentHealthHomeExerciseList fragment = new FragmentHealthHomeExerciseList();
        Bundle data = new Bundle();
        data.putSerializable(ARGS_TYPE, type);
        fragment.setArguments(data);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_home_exercise_list, null);
        // initVariable must run before initView because the list view is given mAdapter; bindData
        // comes last since its cache callback touches the views.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        // The host must be ActivityHealthHome, whose request queue every call here uses; any other
        // activity fails the cast.
        mActivity = (ActivityHealthHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mType = (Type) getArguments().getSerializable(ARGS_TYPE);
        mAdapter = new AdapterHealthHomeExerciseList(mActivity, mType == Type.Steps ? AdapterHealthHomeExerciseList.Type.Steps : AdapterHealthHomeExerciseList.Type.HeartRate);
        mItems = new ArrayList<>();
    }

    private void initView() {
        swipeExercise = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_health_home_exercise_list);
        swipeExercise.setColorSchemeResources(R.color.base_blue);
        lvExercise = (FooterListView) mView.findViewById(R.id.lv_health_home_exercise_list);
        // Registers this fragment as the load-more listener and passes the refresh layout along
        // with the page size.
        lvExercise.initVariable(mDefaultLoadNumber, 3, this, swipeExercise);
        layEmpty = mView.findViewById(R.id.lay_health_home_exercise_list_empty);
        lvExercise.setAdapter(mAdapter);
    }

    private void initListener() {
        swipeExercise.setOnRefreshListener(this);
    }

    private void bindData() {
        getDataFromCache();
        getDataFromService(false);
    }

    private void checkListEmpty() {
        if (mItems.size() == 0) {
            layEmpty.setVisibility(View.VISIBLE);
            lvExercise.setVisibility(View.GONE);
            ((TextView) layEmpty.findViewById(R.id.tv_empty_list)).setText(R.string.txt_health_home_exercise_list_empty);
        } else {
            lvExercise.setVisibility(View.VISIBLE);
            layEmpty.setVisibility(View.GONE);
        }
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + mType, new DBHelper.GetDbData() {
            @Override
            public void getData(String content) {
                // A missing or empty entry leaves the list untouched, and a parse failure is only
                // printed; the server request still follows either way.
                if (content != null && !content.isEmpty()) {
                    try {
                        ItemResponseBase item = ItemResponseBase.parserBaseResponse(content);
                        mItems = mType == Type.Steps ? ItemHealthExercise.parserStepsList(item.data) : ItemHealthExercise.parserHRList(item.data);
                        // Cached data is applied directly, not through the Handler, so it appears
                        // without the refresh delay.
                        mAdapter.notifyDataSetChanged(mItems);
                        checkListEmpty();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromService(final boolean isLoadMore) {
        HashMap<String, String> mParams = VolleyUtils.getBaseHttpParams();
        if (!isLoadMore) {
            mParams.put("start", "0");
        } else {
            // Continues after the rows already shown: with 30 rows in the adapter the request asks
            // for start=30, count=30.
            mParams.put("start", mAdapter.getCount() + "");
        }
        mParams.put("count", mDefaultLoadNumber + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + (mType == Type.Steps ? "/app/user/motion/get-every-day-list" : "/app/user/motion/get-list"), mParams, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(data);
                    // A cn of 0 marks success; any other value, or a parse exception, falls
                    // through to the failure message below.
                    if (item.cn == 0) {
                        mItems = mType == Type.Steps ? ItemHealthExercise.parserStepsList(item.data) : ItemHealthExercise.parserHRList(item.data);
                        if (!isLoadMore) {
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                            // Only first-page responses are cached, as raw response text, so the
                            // cache mirrors the top of the list.
                            DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId() + mType, data);
                        } else {
                            sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!isLoadMore) {
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                } else {
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Marks when the user pulled, so sendHandlerMSGWithDelay can hold the result until the
        // spinner has shown for 1500 ms.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService(false);
    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus currentStatus) {
        // Without a connection the footer click only shows a toast and stops the spinner;
        // otherwise the footer enters its loading state.
        if (!NetWorkUtils.isNetworkConnected(mActivity)) {
            mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
        } else {
            lvExercise.startLoadingMore();
        }
    }

    private void sendHandlerMSGWithDelay(int what) {
        final int defaultLoadTime = 1500;
        // Example: a refresh pulled at time T whose response arrives at T+400 is posted with a
        // 1100 ms delay; one arriving at T+2000 is posted at once.
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(what);
        } else {
            mHandler.sendEmptyMessageDelayed(what, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    // More pages are assumed only when the batch has more than 15 rows: a full
                    // batch of 30 enables loading more, 15 or fewer disables it.
                    lvExercise.setHasMore(mItems.size() <= mDefaultLoadNumber / 2 ? false : true);
                    checkListEmpty();
                    swipeExercise.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeExercise.setRefreshing(false);
                    // Rows already shown stay, and the empty view appears only when the last batch
                    // is empty.
                    checkListEmpty();
                    break;
                case MSG_LOAD_MORE_DATA_SUCCESS:
                    mAdapter.notifyDataSetChangedLoadMore(mItems);
                    lvExercise.setHasMore(mItems.size() <= mDefaultLoadNumber / 2 ? false : true);
                    break;
                case MSG_LOAD_MORE_DATA_FAIL:
                    lvExercise.setLoadError();
                    break;
                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeExercise.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
