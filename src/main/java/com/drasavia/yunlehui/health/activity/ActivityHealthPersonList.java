/*
 * Lists the current user's family health records. A locally cached copy is shown first, then the
 * list reloads from the server on every resume and on pull-to-refresh. Results reach the adapter
 * and spinner as messages to mHandler. A successful raw response is stored in the cache under
 * DB_CACHE_KEY plus the user id, and getDataFromCache parses that same format.
 * sendHandlerMSGWithDelay holds result messages until 1.5 s after the last pull began, so the
 * spinner stays visible.
 */
package com.drasavia.yunlehui.health.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.health.adapter.AdapterHealthPersonList;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 家庭成员列表
 * 
 */
public class ActivityHealthPersonList extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private Activity mActivity;
	private RequestQueue mQueue;

	private View layBack, layAdd, layScan;
	private SwipeRefreshLayout swipePersons;
	private ListView lvPersons;

	private AdapterHealthPersonList mAdapter;
	private List<ItemHealthPerson> mItems;
	/**
	 * Set only in onRefresh, so it is 0 for loads started from onResume. Such loads always look
	 * older than 1.5 s, and their messages are sent at once.
	 */
	private long mRefreshStartTime;

	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	private final int MSG_NETWORK_BREAK = 500;

	private final int MSG_SHOW_SWIPE = 234;

	/**
	 * Prefix of the cache key; the current user id is appended so each user has a separate cache.
	 */
	public static final String DB_CACHE_KEY = "health_person_list_db_cache";

	/**
	 * 跳转页面
	 * 
	 * @param context
	 */
	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityHealthPersonList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_person_list);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume shows records added or changed in the detail screen when the
		// user returns here.
		getDataFromService();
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
		mAdapter = new AdapterHealthPersonList(mActivity);
		mItems = new ArrayList<ItemHealthPerson>();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipePersons = (SwipeRefreshLayout) findViewById(R.id.swipe_health_person_list);
		swipePersons.setColorSchemeResources(R.color.base_blue);
		lvPersons = (ListView) findViewById(R.id.lv_health_person_list);
		layAdd = findViewById(R.id.lay_health_person_list_add);
		layScan = findViewById(R.id.lay_health_person_list_scan);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		swipePersons.setOnRefreshListener(this);
		layAdd.setOnClickListener(this);
		layScan.setOnClickListener(this);
	}

	private void bindData() {
		lvPersons.setAdapter(mAdapter);
		// The cache is read first so the list is filled before the network answer arrives.
		getDataFromCache();
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(
				DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(),
				new DBHelper.GetDbData() {
					@Override
					public void getData(String data) {
						// Empty cache data is skipped. Parse failures are only logged, which
						// leaves the list as it was.
						if (!TextUtils.isEmpty(data)) {
							try {
								ItemResponseBase base = ItemResponseBase
										.parserBaseResponse(data);
								mItems = ItemHealthPerson
										.parserList(base.data);
								mAdapter.notifyDataSetChanged(mItems);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getDataFromService() {
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
		} else {
			// The spinner is forced on only when the list is empty; on a pull the layout already
			// shows it.
			if (mItems.size() == 0) {
				mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
			}
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("start", "0");
			// Start 0 with count 1000 fetches up to 1000 records in a single request.
			params.put("count", "1000");
			VolleyUtils.post(mQueue, Constants.URL_ROOT
					+ "/app/user/health/get-archives-user-record-list", params,
					new VolleyUtils.OnResponseListener() {

						@Override
						public void onSuccess(String response) {
							try {
								ItemResponseBase base = ItemResponseBase
										.parserBaseResponse(response);
								// mItems is replaced at once, but the adapter sees it only when
								// the success message is handled. Any code other than 0 falls
								// through to the failure message.
								if (base.cn == 0) {
									mItems = ItemHealthPerson
											.parserList(base.data);
									sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
									// The raw response is cached, which is the same format
									// getDataFromCache parses.
									DBCacheUtils.getInstance().saveData(
											DB_CACHE_KEY
													+ SPUtils.getInstance()
															.getCurrentUserId(),
											response);
									// This return skips the failure message below.
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
						}

						@Override
						public void onError(VolleyError error) {
							// Request errors bypass the handler and the delay, stopping the
							// spinner straight away.
							ToastUtils.show(R.string.toast_network_error);
							swipePersons.setRefreshing(false);
						}
					});
		}
	}

	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			// 返回
			finish();
		} else if (v == layAdd) {
			// 新增成员
			ActivityHealthPersonDetail.redirectToActivityCreate(mActivity);
		} else if (v == layScan) {
			// 扫描二维码
			ActivityScanner.redirectToActivity(mActivity);
		}
	}

	/**
	 * 延迟发送消息(用以刷新数据完成后显示一段动画)
	 * 
	 * @param msg
	 */
	private void sendHandlerMSGWithDelay(int msg) {
		int defaultLoadTime = 1500;
		// Example: a pull that gets its answer after 400 ms has its message delayed by 1500 - 400
		// = 1100 ms. After 2000 ms, the message is sent immediately.
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime
					- (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				swipePersons.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipePersons.setRefreshing(false);

				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipePersons.setRefreshing(false);
				break;
			case MSG_SHOW_SWIPE:
				// Sent only when an empty list starts loading; the success and failure cases turn
				// the spinner off again.
				swipePersons.setRefreshing(true);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
