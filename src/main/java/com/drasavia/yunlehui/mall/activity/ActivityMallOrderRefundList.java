/*
 * Shows the refund records of one order. Cached JSON stored under a key built from the order id is
 * shown first, then every resume, pull-to-refresh or tap on the error layout posts the order id to
 * the refund endpoint. A successful reply replaces mItems and rewrites the cache. Both the cache
 * path and the network path end in sendHandlerMSGWithDelay, which sends a success or failure
 * message to mHandler. The handler is the one place that updates the adapter, stops the spinner
 * and runs checkStatus to pick the error layout, list or resubmit button.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallOrderRefundList;
import com.drasavia.yunlehui.mall.entity.ItemOrderRefund;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMallOrderRefundList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	
	/**
	 * Intent extra key shared by redirectToActivity and initVariable; a launch without it gives
	 * order id 0.
	 */
	private static final String INTENT_ORDER_ID = "intent_order_id";
	/**
	 * Message codes handled by mHandler; they are only sent through sendHandlerMSGWithDelay.
	 */
	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;

	private Activity mActivity;
	private View layBack;
	private View layError;
	private TextView tvCommitAgain;
	private ListView lvRefund;
	private SwipeRefreshLayout swipeRefund;
	private AdapterMallOrderRefundList mAdapter;
	private List<ItemOrderRefund> mItems;
	private RequestQueue mQueue;
	/**
	 * Stays 0 until a refresh is started, so the elapsed time is huge and results from the cache
	 * or from onResume are delivered at once.
	 */
	private long mRefreshStartTime;
	private int mOrderId;

	public static void redirectToActivity(Context context, int orderId) {
		Intent intent = new Intent(context, ActivityMallOrderRefundList.class);
		// NEW_TASK lets callers pass a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ORDER_ID, orderId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_order_refund_list);
		initVariable();
		initView();
		initListener();
		// Fills the list from the cache before onResume starts the network request.
		bindData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the resubmit screen reloads the records; it does
		// not reset mRefreshStartTime.
		getDataFromService();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Stops the queue's dispatchers so no more queued requests go out once the screen is
			// destroyed.
			mQueue.stop();
		}
		super.onDestroy();
	}
	
	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterMallOrderRefundList(mActivity);
		mItems = new ArrayList<ItemOrderRefund>();
		mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipeRefund = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_order_refund_list);
		swipeRefund.setColorSchemeResources(R.color.mall_base_red);
		layError = findViewById(R.id.lay_mall_network_error);
		lvRefund = (ListView) findViewById(R.id.lv_mall_order_refund_list);
		tvCommitAgain = (TextView) findViewById(R.id.tv_mall_order_refund_list_commit_again);
		lvRefund.setAdapter(mAdapter);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		swipeRefund.setOnRefreshListener(this);
		lvRefund.setOnScrollListener(this);
		layError.setOnClickListener(this);
		tvCommitAgain.setOnClickListener(this);
	}
	
	private void bindData() {
		getDataFromCache();
	}
	
	/**
	 * On success the list is shown and the resubmit button is shown when there are no records or
	 * the first record's status is 0, 10 or 11. On failure the error layout replaces the list only
	 * when nothing is loaded; otherwise the old records stay and a toast is shown.
	 */
	private void checkStatus(boolean isNetworkSuccess) {
		if (isNetworkSuccess) {
			layError.setVisibility(View.GONE);
			lvRefund.setVisibility(View.VISIBLE);
			if (mItems.size() == 0) {
				tvCommitAgain.setVisibility(View.VISIBLE);
			} else {
				// Only the first record decides, and onClick uses that same record's amount.
				ItemOrderRefund item = mItems.get(0);
				if (item.status == 0 || item.status == 10 || item.status == 11) {
					tvCommitAgain.setVisibility(View.VISIBLE);
				} else {
					tvCommitAgain.setVisibility(View.GONE);
				}
			}
		} else {
			if (mItems.size() == 0) {
				lvRefund.setVisibility(View.GONE);
				layError.setVisibility(View.VISIBLE);
			} else {
				ToastUtils.show(R.string.toast_mall_network_error);
			}
		}
	}

	/**
	 * The order id is appended to this prefix, so order 42 is cached under
	 * "db_cache_mall_refund_list42".
	 */
	private final String DB_CACHE_MALL_REFUND_LIST = "db_cache_mall_refund_list";
	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_MALL_REFUND_LIST + mOrderId, new DBHelper.GetDbData() {
			@Override
			public void getData(String strData) {
				if (strData != null && !strData.isEmpty()) {
					ItemResponseBase itemResponseBase;
					try {
						itemResponseBase = ItemResponseBase.parserBaseResponse(strData);
						// A nonzero code or a parse exception leaves the list as it was and sends
						// no failure message, so a bad cache is silently ignored.
						if(itemResponseBase.cn == 0){
							mItems = ItemOrderRefund.parserList(itemResponseBase.data);
							sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void getDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("orderId", String.valueOf(mOrderId));
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/refund/getOne", params, new VolleyUtils.OnResponseListener() {
			
			@Override
			public void onSuccess(String response) {
				ItemResponseBase itemResponseBase;
				try {
					itemResponseBase = ItemResponseBase.parserBaseResponse(response);
					if(itemResponseBase.cn == 0){
						mItems = ItemOrderRefund.parserList(itemResponseBase.data);
						sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
						// The raw response is stored only after it parsed with code 0, so the
						// cache only ever holds a reply that parsed as success.
						DBCacheUtils.getInstance().saveData(DB_CACHE_MALL_REFUND_LIST + mOrderId, response);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when the code is nonzero or parsing threw.
				sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
			}
			
			@Override
			public void onError(VolleyError error) {
				sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
			}
		});
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				swipeRefund.setRefreshing(false);
				checkStatus(true);
				break;
			case MSG_GET_DATA_FAIL:
				swipeRefund.setRefreshing(false);
				checkStatus(false);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onRefresh() {
		// Marks the start so the spinner stays visible for at least the delay in
		// sendHandlerMSGWithDelay.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}
	
	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == tvCommitAgain) {
			// The button can be visible with no records, and then a tap does nothing.
			if (!mItems.isEmpty()) {
				ActivityMallOrderRefund.redirectToActivity(mActivity, mOrderId, mItems.get(0).orderAmount);
			}
		} else if (v == layError) {
			// The spinner is started by hand because this refresh does not come from a swipe.
			swipeRefund.setRefreshing(true);
			mRefreshStartTime = System.currentTimeMillis();
			getDataFromService();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View firstView = view.getChildAt(firstVisibleItem);
		// Swipe-to-refresh is enabled only when the first row is at the top, so pulling down
		// elsewhere scrolls the list instead.
		if(firstVisibleItem == 0 && (firstView == null ||  firstView.getTop() == 0)){
			swipeRefund.setEnabled(true);
		}else{  
			swipeRefund.setEnabled(false);
		}  
	}
	
	// Delivers the message no earlier than 1.5s after the refresh started
	private void sendHandlerMSGWithDelay(int msg){
		int defaultLoadTime = 1500;
		// Example: a refresh at t=0 answered at 400 ms is delivered 1100 ms later; one answered at
		// 2000 ms is delivered immediately.
		if(System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime){
			mHandler.sendEmptyMessage(msg);
		}else{
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
