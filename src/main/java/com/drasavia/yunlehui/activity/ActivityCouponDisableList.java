/*
 * Shows a paged coupon list, requested from the server with type "1", and keeps a per-user cache
 * of its first page. On create, the last cached reply is parsed into the adapter. Each resume and
 * each pull-to-refresh then fetches the first page. Load more fetches the next page, starting at
 * the adapter's current row count. Network callbacks parse the reply into the shared mItems field
 * and post a code to mHandler, which updates the adapter, footer, spinner and empty page.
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
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterCouponList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.HashMap;
import java.util.List;

public class ActivityCouponDisableList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener {

	private Activity mActivity;

	private RequestQueue mQueue;
	private AdapterCouponList mAdapter;

	private View layBack;
	private SwipeRefreshLayout swipeCoupons;
	private FooterListView lvCoupons;
	private EmptyPage layEmpty;

	/**
	 * Latest page parsed from the cache or the server; the handler reads it when a message runs,
	 * so it is assigned before the message is sent.
	 */
	private List<ItemCoupon> mItems;

    // 缓存数据的key
    private static final String DB_CACHE_KEY = "coupon_disable_list_cache_key";

	/**
	 * Codes 11/12 end a first-page load and 23/24 end a load more; both success codes read mItems.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;

	private final int MSG_LOAD_MODE_DATA_SUCCESS = 23;
	private final int MSG_LOAD_MODE_DATA_FAIL = 24;

	private final int MSG_NETWORK_BREAK = 500;
	private final int MSG_SHOW_SWIPE = 234;

	/**
	 * Sent as the page size, and also the base of the hasMore test in the handler.
	 */
	private int mDefaultLoadNumber = 20;

	/**
	 * Time the last pull-to-refresh began; it stays 0 until the first swipe, so earlier replies
	 * are never held back.
	 */
	private long mRefreshStartTime;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityCouponDisableList.class);
        // NEW_TASK lets callers start this screen from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_disable_list);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the first page on every resume, so returning from another screen refreshes the
		// list.
		getDataFromService(false);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Stops the queue's dispatch threads once the screen is going away.
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterCouponList(mActivity);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipeCoupons = (SwipeRefreshLayout) findViewById(R.id.swipe_coupon_list);
		swipeCoupons.setColorSchemeResources(R.color.base_blue);
		lvCoupons = (FooterListView) findViewById(R.id.lv_coupon_list);
		// Registers this activity as the list's load-more listener, passing the page size and the
		// refresh layout.
		lvCoupons.initVariable(mDefaultLoadNumber, 3, this, swipeCoupons);
		layEmpty = (EmptyPage) findViewById(R.id.lay_coupon_list_empty);
		lvCoupons.setAdapter(mAdapter);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		lvCoupons.setOnItemClickListener(this);
		swipeCoupons.setOnRefreshListener(this);
	}

	private void bindData() {
		getDataFromCache();
	}

	private void getDataFromCache() {
		// The key is suffixed with the current user id, so each account reads its own cache;
		// saveData below uses the same key.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), new DBHelper.GetDbData() {
			@Override
			public void getData(String cacheContent) {
				// A missing or empty cache leaves the list untouched until the server reply
				// arrives.
				if (cacheContent == null || cacheContent.isEmpty()) {
					return;
				}
				try {
					ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(cacheContent);
					if (responseBase.cn == 0) {
						mItems = ItemCoupon.parserList(responseBase.data);
						// Only the adapter changes here; the footer state and the empty page wait
						// for the server.
						mAdapter.notifyDataSetChanged(mItems);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getDataFromService(final boolean isLoadMore) {
		// When offline, it posts the network-break message at once, which also stops a running
		// spinner, and sends no request.
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
			return;
		}
		HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
		// A refresh starts at offset 0, and load more continues after the rows already shown: with
		// 20 rows, start is 20.
		httpParams.put("start", String.valueOf(isLoadMore ? mAdapter.getCount() : 0));
		httpParams.put("count", "" + mDefaultLoadNumber);
        httpParams.put("type", "1");
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/getCouponList", httpParams, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String result) {
				try {
					ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(result);
					if (responseBase.cn == 0) {
						mItems = ItemCoupon.parserList(responseBase.data);
						// Only first-page replies are cached and delayed for the spinner;
						// load-more pages are handed over at once.
						if (!isLoadMore) {
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(), result);
						} else {
							mHandler.sendEmptyMessage(MSG_LOAD_MODE_DATA_SUCCESS);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when cn is non-zero or parsing throws.
				sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MODE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				sendHandlerMSGWithDelay(isLoadMore ? MSG_LOAD_MODE_DATA_FAIL : MSG_LOAD_DATA_FAIL);
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past the adapter count hold no coupon and are ignored.
		if (position < mAdapter.getCount()) {
			ItemCoupon item = mAdapter.getItem(position);
            ActivityCouponDetail.redirectToActivityUse(mActivity, item.id);
		}
	}

	@Override
	public void onRefresh() {
		// Recorded before the request so that sendHandlerMSGWithDelay can hold the result until
		// the spinner has shown for 1500 ms.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

	@Override
	public void onLoadMore() {
		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		// While offline, a footer tap only shows the toast and does not start loading.
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
			return;
		}
		lvCoupons.startLoadingMore();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeCoupons.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				// More pages are expected only when the reply holds over half a page: with 20, 11
				// coupons give true and 10 give false.
				lvCoupons.setHasMore(mItems.size() > mDefaultLoadNumber / 2 ? true : false);
				swipeCoupons.setRefreshing(false);
				// The empty page replaces the list when the refreshed first page has no coupons.
				if (mAdapter.getCount() == 0) {
					lvCoupons.setVisibility(View.GONE);
                    layEmpty.setVisibility(View.VISIBLE);
				} else {
					lvCoupons.setVisibility(View.VISIBLE);
                    layEmpty.setVisibility(View.GONE);
				}
				break;
			case MSG_LOAD_MODE_DATA_SUCCESS:
				// Appends the new page rather than replacing the rows already shown.
				mAdapter.notifyDataSetChangedLoadMore(mItems);
				lvCoupons.setHasMore(mItems.size() > mDefaultLoadNumber / 2 ? true : false);
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
                swipeCoupons.setRefreshing(false);
				break;
			case MSG_LOAD_MODE_DATA_FAIL:
				// A failed load more only marks the footer; the rows already loaded stay.
				lvCoupons.setLoadError();
				break;
			case MSG_SHOW_SWIPE:
				swipeCoupons.setRefreshing(true);
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void sendHandlerMSGWithDelay(int msgType) {
		int mDefaultLoadTime = 1500;
		// Posts at once if 1500 ms have passed since the refresh began, otherwise waits for the
		// rest: refresh at t and reply at t+400 mean a post after 1100 ms.
		if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
			mHandler.sendEmptyMessage(msgType);
		} else {
			mHandler.sendEmptyMessageDelayed(msgType, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

}
