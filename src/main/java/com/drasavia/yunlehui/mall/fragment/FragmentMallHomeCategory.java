/*
 * Shows one store's product categories in a pull-to-refresh list. When the view is created, it
 * reads the store id from its arguments and wires up the views. It then shows any cached category
 * JSON and also posts a request to the server. A successful server reply is parsed into the list
 * and saved back to the cache. Results reach the UI through a Handler, which stops the refresh
 * spinner and either updates the adapter or shows a failure toast.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsSearch;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.mall.adapter.AdapterMallHomeCategory;
import com.drasavia.yunlehui.mall.entity.ItemCategory;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 商城分类
 */
public class FragmentMallHomeCategory extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    /**
     * Appended to the store id to form the cache key, e.g. store 12 gives
     * "12saveCategoryDataInCache", so each store keeps its own cached response.
     */
    private static final String KEY_CACHE_CATEGORY = "saveCategoryDataInCache";

    private static final int MSG_REFRESH_SUCCESS = 100;
    private static final int MSG_REFRESH_FAIL = 101;

    private static final String BUNDLE_STORE_ID = "storeId";

    private View mView;
    private ListView lvCategory;
    private RequestQueue mQueue;
    private AdapterMallHomeCategory mAdapter;
    private List<ItemCategory> mItems;
    private ActivityMallHome mActivity;
    /**
     * Set only by a pull-to-refresh; it stays 0 until then, so replies to the initial load are
     * dispatched without delay.
     */
    private long mRefreshTime;
    private View layBack;
    private View laySearch;
    private int mStoreId;
    private SwipeRefreshLayout swipeCategory;

    /**
     * Must be used to create the fragment, because initVariable reads the store id back from these
     * arguments.
     */
    public static FragmentMallHomeCategory getFragment(int storeId) {
        FragmentMallHomeCategory fragment = new FragmentMallHomeCategory();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_home_category, null);
        // The order matters: initView must run before initListener, and bindData needs both the
        // adapter and the list view.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mStoreId = getArguments().getInt(BUNDLE_STORE_ID);
        // Assumes the host is ActivityMallHome, whose request queue is shared for this fragment's
        // requests.
        mActivity = (ActivityMallHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterMallHomeCategory(mActivity);
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        laySearch = mView.findViewById(R.id.lay_title_right);
        swipeCategory = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_home_category);
        swipeCategory.setColorSchemeResources(R.color.mall_base_red);
        lvCategory = (ListView) mView.findViewById(R.id.lv_mall_home_category);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        laySearch.setOnClickListener(this);
        swipeCategory.setOnRefreshListener(this);
    }

    private void bindData() {
        lvCategory.setAdapter(mAdapter);
        // The cache is read first so saved categories can appear while the server request is in
        // flight; a later server reply replaces mItems.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(mStoreId + KEY_CACHE_CATEGORY, new DBHelper.GetDbData() {
            @Override
            public void getData(String str) {
                // A missing or empty cache entry sends no message, so the list and spinner are
                // left as they are.
                if (str != null && str.length() > 0) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(str);
                        mItems = ItemCategory.parserCategoryData(itemResponseBase.data, mStoreId);
                        mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                    } catch (JSONException e) {
                        mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreId));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/category/getList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 means success; any other value stops the spinner here directly and
                    // shows the server's message instead of the generic failure toast.
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemCategory.parserCategoryData(itemResponseBase.data, mStoreId);
                        sendMsgDelay(MSG_REFRESH_SUCCESS);
                        // The raw response is stored rather than the parsed list, so
                        // getDataFromCache parses it the same way on the next load.
                        DBCacheUtils.getInstance().saveData(mStoreId + KEY_CACHE_CATEGORY, response);
                    } else {
                        swipeCategory.setRefreshing(false);
                        ToastUtils.show(itemResponseBase.message);
                    }
                } catch (JSONException e) {
                    sendMsgDelay(MSG_REFRESH_FAIL);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                sendMsgDelay(MSG_REFRESH_FAIL);
            }
        });
    }

    private void sendMsgDelay(int msgType) {
        // Keeps the spinner visible for at least 1500 ms after a pull-to-refresh. For example, a
        // reply 400 ms after the pull is delayed by 1100 ms, while a reply 2000 ms after it is
        // sent at once.
        if (System.currentTimeMillis() - mRefreshTime > 1500) {
            mHandler.sendEmptyMessage(msgType);
        } else {
            mHandler.sendEmptyMessageDelayed(msgType, 1500 - (System.currentTimeMillis() - mRefreshTime));
        }
    }

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both branches stop the refresh spinner; on success, the adapter receives whatever
            // list mItems currently holds, from either the cache or the server.
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    swipeCategory.setRefreshing(false);
                    mAdapter.notifyDataSetChange(mItems);
                    break;
                case MSG_REFRESH_FAIL:
                    swipeCategory.setRefreshing(false);
                    ToastUtils.show("获取数据失败");
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // The time is recorded before the request starts, so sendMsgDelay measures from the moment
        // of the pull.
        mRefreshTime = System.currentTimeMillis();
        getDataFromServer();
    }

    @Override
    public void onClick(View v) {
        // Back closes the host activity; search opens the goods search limited to this store.
        if (v == layBack) {
            mActivity.finish();
        } else if (v == laySearch) {
            ActivityMallGoodsSearch.redirectToActivity(mActivity, mStoreId);
        }
    }

}
