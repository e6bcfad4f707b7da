/*
 * Shows one of two staff service-order lists, chosen by the Type passed to getFragment: Committed
 * requests the waiting list and Confirmed the underway list. onCreateView fills the list from a
 * cache keyed by type and user. Then onResume and pull-to-refresh fetch the first page, while the
 * footer's load-more fetches the next page starting at the adapter's row count. Request and cache
 * callbacks store the parsed page in mItems and post a message, which mHandler turns into spinner,
 * footer and adapter updates. Images load only for visible rows, when scrolling stops or when the
 * adapter asks through onLoadImage.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityOrderedDetail;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.adapter.AdapterServeOrderList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemLoadImage;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentServeOrderList extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ItemLoadImage.OnLoadImagesListener,
        FooterListView.OnLoadMoreListener {

    private View mView;
    private SwipeRefreshLayout swipe;
    private FooterListView lvOrder;
    private ActivityServeOrder mActivity;
    private AdapterServeOrderList mAdapter;
    private List<ItemOrdered> mItems;
    private RequestQueue mQueue;
    /**
     * Read from the arguments in initVariable. It selects the request URL, the cache key and the
     * list's tag.
     */
    private Type mType;
    /**
     * Set only by onRefresh. While it is 0, sendHandlerMSGWithDelay posts without delay.
     */
    private long mRefreshStartTime;

    // 本地数据的Key
    private final String DB_CACHE_KEY = "db_cache_serve_order_list";

    /**
     * Message codes handled by mHandler. The load-more pair lets a failed next page mark the
     * footer instead of showing a toast.
     */
    private final int MSG_GET_DATA_SUCCESS = 0x03E9;
    public static final int REQUEST_CODE_FINISH = 104;
    private final int MSG_GET_DATA_FAIL = 0x03EA;
    private final int MSG_GET_MORE_DATA_SUCCESS = 0x03EB;
    private final int MSG_GET_MORE_DATA_FAIL = 0x03EC;
    /**
     * Posted when scrolling goes idle and by onLoadImage, so image loading always runs through the
     * handler.
     */
    private final int MSG_LOAD_IMAGES = 0x03ED;

    private static final String ARGS_TYPE = "args_type";

    /**
     * Sent as the request limit, and half of it is the has-more threshold in mHandler.
     */
    private int mDefaultLoadCount = 20;

    public enum Type {Committed, Confirmed}

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    // A page of more than 10 items (half of 20) keeps load-more enabled. For
                    // example, 11 items keeps it and 10 ends paging.
                    lvOrder.setHasMore(mItems.size() > mDefaultLoadCount / 2 ? true : false);
                    // mItems is only the latest parsed page. The refresh path replaces the
                    // adapter's data through notifyDataSetChanged, and the load-more path uses
                    // notifyDataSetChangedMore.
                    mAdapter.notifyDataSetChanged(mItems);
                    break;
                case MSG_GET_MORE_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    lvOrder.setHasMore(mItems.size() > mDefaultLoadCount / 2 ? true : false);
                    mAdapter.notifyDataSetChangedMore(mItems);
                    break;
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    ToastUtils.show("数据加载失败");
                    break;
                case MSG_GET_MORE_DATA_FAIL:
                    swipe.setRefreshing(false);
                    lvOrder.setLoadError();
                    break;
                case MSG_LOAD_IMAGES:
                    // Only the rows between the first and last visible positions are passed, so
                    // off-screen rows are not loaded.
                    mAdapter.loadImages(lvOrder.getFirstVisiblePosition(), lvOrder.getLastVisiblePosition());
                    break;
            }
        }
    };

    public static FragmentServeOrderList getFragment(Type type) {
        FragmentServeOrderList fragment = new FragmentServeOrderList();

        Bundle args = new Bundle();
        // The Type is stored as a Serializable. initVariable reads it back, so an instance not
        // created through this factory has no arguments and fails there.
        args.putSerializable(ARGS_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, because the fragment manager attaches the returned view.
        mView = inflater.inflate(R.layout.fragment_listview_pager, null);

        // The order matters: the views need the adapter and type from initVariable, the listeners
        // need the views, and the cache callback in bindData touches all of them.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so the server's first page replaces any
        // cached rows.
        getDataFromService(false);
    }

    private void initVariable() {
        mActivity = (ActivityServeOrder) getActivity();
        // The host must be ActivityServeOrder, or the cast throws. Its request queue serves both
        // the list requests and the adapter.
        mQueue = mActivity.getRequestQueue();
        // This fragment is passed as the adapter's image-load listener, which connects it to
        // onLoadImage.
        mAdapter = new AdapterServeOrderList(mActivity, mQueue, this);
        mItems = new ArrayList<ItemOrdered>();
        mType = (Type) getArguments().getSerializable(ARGS_TYPE);
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_pager);
        swipe.setColorSchemeResources(R.color.base_blue);

        lvOrder = (FooterListView) mView.findViewById(R.id.lv_pager);
        // Tag 0 marks the Committed list and 1 the Confirmed list. FragmentServeOrderFinishedList
        // uses 2.
        lvOrder.setTag(mType == Type.Committed ? 0 : 1);
        lvOrder.initVariable(mDefaultLoadCount, 3, this, swipe);
        lvOrder.setAdapter(mAdapter);
    }

    private void initListener() {
        lvOrder.setOnItemClickListener(this);
        swipe.setOnRefreshListener(this);
        lvOrder.setOnScrollListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    // 从本地缓存中获取数据
    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mType + SPUtils.getInstance().getInt("user_id", 0),
                new DBHelper.GetDbData() {
                    @Override
                    public void getData(String data) {
                        // Null or empty cache content is skipped and a parse failure is only
                        // printed, so a cache miss posts nothing.
                        if ((data != null) && !data.isEmpty()) {
                            try {
                                ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
                                mItems = ItemOrdered.parserOrderedList(base.data);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void getDataFromService(final boolean isLoadMore) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Refresh starts at 0. Load-more uses the adapter's row count, so 40 rows shown requests
        // start=40, limit=20.
        params.put("start", (isLoadMore ? mAdapter.getCount() : 0) + "");
        params.put("limit", "" + mDefaultLoadCount);

        // The URL depends only on mType, so the two type instances never share a request.
        final String url = Constants.URL_ROOT + (
                mType == Type.Committed ? "/app/user/formrecord/staff-waiting-list" :
                        "/app/user/formrecord/staff-get-underway-order-list");

        VolleyUtils.post(mQueue, url, params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // Only cn 0 is accepted. Other codes, or parsing exceptions, fall
                            // through to the failure message.
                            if (base.cn == 0) {
                                mItems = ItemOrdered.parserOrderedList(base.data);

                                if (isLoadMore) {
                                    sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
                                } else {
                                    sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                    // Only first-page responses are cached, stored raw under the
                                    // same type-and-user key that getDataFromCache reads.
                                    DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mType +
                                                    SPUtils.getInstance().getInt("user_id", 0),
                                            response);
                                }
                                // Returning here skips the failure message sent after the try
                                // block.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        sendHandlerMSGWithDelay(isLoadMore ? MSG_GET_MORE_DATA_FAIL : MSG_GET_DATA_FAIL);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Marks the pull so that a fast response still keeps the spinner visible for 1.5 s.
        mRefreshStartTime = System.currentTimeMillis();

        getDataFromService(false);
    }

    @Override
    public void onLoadImage() {
        // Posted instead of loading directly, so the visible range is read inside the handler
        // after messages already queued are handled.
        mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityOrderedDetail.redirectToActivity(mActivity, mAdapter.getItem(position),
                ActivityOrderedDetail.Type.Staff);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Reacts only to the idle state, so no image requests start while the list is moving.
        if (scrollState == SCROLL_STATE_IDLE) {
            mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onLoadMore() {
        getDataFromService(true);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus status) {
        // Taps are ignored while loading, which prevents a duplicate next-page request.
        if (status != FooterListView.FooterStatus.LOADING) {
            lvOrder.startLoadingMore();
        }
    }

    // 距上次刷新不足1.5秒时延迟发送消息
    private void sendHandlerMSGWithDelay(int msg) {
        // A response 300 ms after a pull waits 1200 ms, while one 1600 ms after is posted at once.
        // At exactly 1500 ms the delayed branch runs with a delay of 0.
        final int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, (defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime)));
        }
    }
}
