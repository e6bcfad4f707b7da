/*
 * Shows a store's mall home page as a vertical stack of sections (banner, news line, titled list,
 * grid, image grid) built from a list of items loaded first from a local cache keyed by store id
 * and then from the server. Each successful load replaces mItems and posts a message to mHandler,
 * which clears layMain and queues one add-group message per item, so sections are inflated one at
 * a time on the handler's thread. The wait dialog and the refresh spinner are cleared only through
 * handler messages, which sendHandlerMSGWithDelay holds back so a pull-to-refresh lasts at least
 * 1.5 seconds. A pull reloads from the server only, and a successful server response is written
 * back to the cache.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsSearch;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.mall.adapter.AdapterMallHomeMainBanner;
import com.drasavia.yunlehui.mall.adapter.AdapterMallHomeMainGrid;
import com.drasavia.yunlehui.mall.adapter.AdapterMallHomeMainImages;
import com.drasavia.yunlehui.mall.adapter.AdapterMallHomeMainList;
import com.drasavia.yunlehui.mall.entity.ItemMallHome;
import com.drasavia.yunlehui.mall.entity.ItemStore;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMallHomeMain extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String ARGS_STORE_ITEM = "args_store_item";
    /**
     * Prefix of the cache key; the store id is appended so each store has its own entry, e.g.
     * store 7 gives "db_cache_mall_home_main7".
     */
    private final String DB_CACHE_MALL_HOME_MAIN = "db_cache_mall_home_main";

    /**
     * Message codes handled by mHandler; results of cache and server loads reach the views only
     * through these.
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    private static final int MSG_ADD_GROUP = 103;

    private static final int MSG_NETWORK_BREAK = 2003;

    private static final int MSG_SHOW_DIALOG_WAIT = 2005;

    private View mView;
    private View layBack;
    private TextView tvTitle;
    private View layShare;
    private View laySearch;
    private SwipeRefreshLayout swipeMain;
    private LinearLayout layMain;

    private ItemStore mStoreItem;

    private RequestQueue mQueue;
    private Dialog dialogWait;

    /**
     * Set only in onRefresh, so it stays 0 during the first load; the elapsed time then always
     * exceeds 1500 ms and result messages go out at once.
     */
    private long mRefreshStartTime;
    private ActivityMallHome mActivity;
    private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;

    /**
     * Replaced as a whole by each successful parse; MSG_ADD_GROUP arguments and news-view tags are
     * indices into whatever list this holds when they are handled.
     */
    private List<ItemMallHome> mItems;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    refreshView();
                    dialogWait.dismiss();
                    swipeMain.setRefreshing(false);
                    break;
                case MSG_LOAD_DATA_FAIL:
                    dialogWait.dismiss();
                    swipeMain.setRefreshing(false);
                    break;

                case MSG_ADD_GROUP:
                    // arg1 is the index of the section in mItems to inflate and append.
                    addOneGroup(msg.arg1);
                    break;

                case MSG_NETWORK_BREAK:
                    ToastUtils.show(R.string.toast_network_break);
                    swipeMain.setRefreshing(false);
                    dialogWait.dismiss();
                    break;

                case MSG_SHOW_DIALOG_WAIT:
                    dialogWait.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Puts the store into the arguments that initVariable reads back, so the fragment must be
     * created through this method.
     */
    public static FragmentMallHomeMain getFragment(ItemStore item) {
        FragmentMallHomeMain fragment = new FragmentMallHomeMain();

        Bundle args = new Bundle();
        args.putSerializable(ARGS_STORE_ITEM, item);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against the
        // container.
        mView = inflater.inflate(R.layout.fragment_mall_home_main, null);

        // Order matters: initView needs mActivity for the dialog, and bindData needs mStoreItem,
        // the title view and the dialog.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    // ============================
    // 数据绑定、初始化等内部工作 begin
    // ============================

    private void initVariable() {
        mActivity = (ActivityMallHome) getActivity();
        // The host must be an ActivityMallHome, otherwise the cast fails; requests share that
        // activity's queue.
        mQueue = mActivity.getRequestQueue();
        mStoreItem = (ItemStore) getArguments().getSerializable(ARGS_STORE_ITEM);

        mItems = new ArrayList<>();
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        tvTitle = (TextView) mView.findViewById(R.id.tv_title);
        layShare = mView.findViewById(R.id.lay_title_right);

        laySearch = mView.findViewById(R.id.lay_mall_home_main_search);

        swipeMain = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_mall_home_main);
        swipeMain.setColorSchemeResources(R.color.mall_base_red);

        layMain = (LinearLayout) mView.findViewById(R.id.lay_mall_home_main);

        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layShare.setOnClickListener(this);
        swipeMain.setOnRefreshListener(this);
        laySearch.setOnClickListener(this);

        // Attached to every banner pager in addOneGroup.
        mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeMain);
    }

    private void bindData() {
        // Posted rather than shown directly, so the dialog appears after onCreateView has
        // returned.
        mHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAIT);

        if (!TextUtils.isEmpty(mStoreItem.name)) {
            tvTitle.setText(mStoreItem.name);
        }

        getDataFromCache();
    }

    // ============================
    // 数据绑定、初始化等内部工作 end
    // ============================

    private void getDataFromCache() {
        // The callback renders cached data whose cn is 0 and then requests the server in every
        // case: cache miss, error code or parse exception.
        DBCacheUtils.getInstance().getData(DB_CACHE_MALL_HOME_MAIN + mStoreItem.id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);

                        if (base.cn == 0) {
                            mItems = ItemMallHome.parserList(base.data, mStoreItem);
                            // A cache miss sends no message, so the dialog stays up until the
                            // server result arrives.
                            sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getDataFromService();
            }
        });
    }

    private void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mStoreItem.id));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/store/index", params,
                new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);

                            if (base.cn == 0) {
                                mItems = ItemMallHome.parserList(base.data, mStoreItem);
                                // Drops add-group messages still queued from an earlier render,
                                // whose indices addOneGroup would otherwise look up in this new,
                                // possibly shorter, list.
                                mHandler.removeMessages(MSG_ADD_GROUP);
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
                                // Only a response with cn 0 is cached, so the next open first
                                // shows the last good page.
                                DBCacheUtils.getInstance().saveData(DB_CACHE_MALL_HOME_MAIN + mStoreItem.id, response);
                                return;
                            } else {
                                // A non-zero cn shows the server's message and then falls through
                                // to the fail message, as a parse error does.
                                ToastUtils.show(base.message);
                            }

                        } catch (JSONException e) {
                            ToastUtils.show(R.string.toast_network_error);
                            e.printStackTrace();
                        }
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(R.string.toast_network_error);
                        sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                    }
                });
    }

    private void refreshView() {
        // Clears the previous sections before the new ones are queued.
        layMain.removeAllViewsInLayout();

        // One message per section, e.g. three items queue arg1 0, 1 and 2, handled in that order
        // so the sections keep list order.
        for (int i = 0; i < mItems.size(); i++) {
            Message msg = new Message();
            msg.what = MSG_ADD_GROUP;
            msg.arg1 = i;
            mHandler.sendMessage(msg);
        }
    }

    private void addOneGroup(int position) {
        ItemMallHome item = mItems.get(position);

        // Type 1 is a banner, 2 a news line, 3 a titled list, 4 a grid, 5 an image grid; any other
        // type adds nothing.
        switch (item.type) {
            case 1:

                View view = View.inflate(mActivity, R.layout.view_mall_home_main_banner, null);
                AutoViewPager viewPager = (AutoViewPager) view.findViewById(R.id.vp_mall_main_item_banner);
                AdapterMallHomeMainBanner adapterBanner = new AdapterMallHomeMainBanner(mActivity, viewPager, item.subItems);
                viewPager.setAdapter(adapterBanner);

                // Indicator dots only when there is more than one banner; with one or none the
                // hint view is removed.
                if (item.subItems.size() > 1) {
                    viewPager.setHintView(new IconHintView(mActivity, R.drawable.ic_mall_banner_indicator_selected, R.drawable.ic_mall_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6), ScreenUtils.dip2px(mActivity, 5)));
                } else {
                    viewPager.setHintView(null);
                }
                viewPager.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);

                layMain.addView(view);

                // Height is set after addView from the screen width: on a 1080 px wide screen,
                // 1080 * 0.56 = 604.8, truncated to 604 px.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                lp.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.56);
                viewPager.setLayoutParams(lp);
                break;

            case 2:
                view = View.inflate(mActivity, R.layout.view_mall_home_main_news, null);
                TextView tvNews = (TextView) view.findViewById(R.id.tv_mall_home_main_news);
                tvNews.setText(item.title);
                // The tag keeps the section's index so onClick can find its item in mItems.
                tvNews.setTag(position);
                tvNews.setOnClickListener(this);

                layMain.addView(view);
                break;

            case 3:
                view = View.inflate(mActivity, R.layout.view_mall_home_main_list, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_mall_main_item_list_title);
                ListView lv = (ListView) view.findViewById(R.id.lv_mall_main_item_list);
                lv.setFocusable(false);

                tv.setText(item.title);

                lv.setAdapter(new AdapterMallHomeMainList(mActivity, item.subItems));

                layMain.addView(view);
                break;

            case 4:
                view = View.inflate(mActivity, R.layout.view_mall_home_main_grid, null);
                tv = (TextView) view.findViewById(R.id.tv_mall_main_item_grid_title);
                GridView gv = (GridView) view.findViewById(R.id.gv_mall_main_item_grid);
                gv.setFocusable(false);
                tv.setText(item.title);

                gv.setAdapter(new AdapterMallHomeMainGrid(mActivity, item.subItems));

                layMain.addView(view);
                break;

            case 5:
                view = View.inflate(mActivity, R.layout.view_mall_home_main_images, null);
                tv = (TextView) view.findViewById(R.id.tv_mall_main_item_images_title);
                gv = (GridView) view.findViewById(R.id.gv_mall_main_item_images);
                gv.setFocusable(false);
                tv.setText(item.title);

                gv.setAdapter(new AdapterMallHomeMainImages(mActivity, item.subItems));

                layMain.addView(view);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A news click opens the first sub-item's url in the browser; an empty sub-item list or a
        // null first entry does nothing.
        if (v.getId() == R.id.tv_mall_home_main_news) {
            int position = (Integer) v.getTag();
            ItemMallHome item = mItems.get(position);

            if (!item.subItems.isEmpty() && item.subItems.get(0) != null) {
                ActivityBrowser.redirectToActivity(mActivity, item.subItems.get(0).url, "");
            }
        } else if (v == layBack) {
            mActivity.finish();
        } else if (v == laySearch) {
            ActivityMallGoodsSearch.redirectToActivity(mActivity, mStoreItem.id);
        }

    }

    @Override
    public void onRefresh() {
        // Marks when the pull began so the result messages are held until at least 1.5 s after it.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    /**
     * Sends at once if more than 1500 ms have passed since mRefreshStartTime, otherwise delays by
     * the remainder: a reply 400 ms after the pull is delayed 1100 ms, one after 2000 ms goes out
     * immediately.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        long defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
