/*
 * Lists the current user's notices with pull-to-refresh and paged load-more, showing a cached copy
 * first and reloading page one from the server on every resume. One request method serves both
 * modes: isLoadMore picks the start offset, which handler message is sent and whether the response
 * is cached. Callbacks only replace mItems and post a message; mHandler then updates the adapter,
 * spinner and footer. Tapping an unread notice reports it read, marks it read locally and then
 * opens it.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.adapter.AdapterNotifyList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityNotifyList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, FooterListView.OnLoadMoreListener {

	/**
	 * Combined with the user id from SPUtils, e.g. user 42 gives "db_cache_notify_list42", so each
	 * user has a separate cached list; a missing id falls back to 0.
	 */
	private final static String DB_CACHE_KEY = "db_cache_notify_list";
	
	private final int MSG_LOAD_DATA_SUCCESS = 11, MSG_LOAD_DATA_FAIL = 12, MSG_LOAD_MORE_DATA_SUCCESS = 23, MSG_LOAD_MORE_DATA_FAIL = 24;

	private View layBack;
	private FooterListView lvNotify;
	private SwipeRefreshLayout swipe;

	private Activity mActivity;
	private RequestQueue mQueue;
	private AdapterNotifyList mAdapter;
	private List<ItemServe> mItems;
	private long mRefreshStartTime;
	private int mDefaultLoadNumber = 20;

	public static void redirectToActivity(Context activity) {
		Intent i = new Intent(activity, ActivityNotifyList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_FAIL:
				swipe.setRefreshing(false);
				ToastUtils.show(R.string.toast_network_error);
				break;

			case MSG_LOAD_DATA_SUCCESS:
				swipe.setRefreshing(false);
				mAdapter.notifyDataSetChanged(mItems);
				// More pages are assumed only if the page just received holds at least half of the
				// 20 requested: 9 items disables load-more, 10 keeps it on.
				lvNotify.setHasMore(mDefaultLoadNumber / 2 > mItems.size()?false:true);
				break;

			case MSG_LOAD_MORE_DATA_SUCCESS:
				mAdapter.notifyDataSetChangedMore(mItems);
				lvNotify.setHasMore(mDefaultLoadNumber / 2 > mItems.size()?false:true);
				break;

			case MSG_LOAD_MORE_DATA_FAIL:
				lvNotify.setLoadError();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_list);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, including right after onCreate, so the first network load happens
		// here rather than in bindData, always as a first-page reload.
		getDataFromService(false);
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
		mQueue = Volley.newRequestQueue(this);
		mAdapter = new AdapterNotifyList(mActivity);
		mItems = new ArrayList<ItemServe>();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_notify_list);
		swipe.setColorSchemeResources(R.color.base_blue);
		lvNotify = (FooterListView) findViewById(R.id.lv_notify_list);
		lvNotify.initVariable(mDefaultLoadNumber, 3, this, swipe);
	}

	private void initListener() {
		lvNotify.setAdapter(mAdapter);
		layBack.setOnClickListener(this);
		lvNotify.setOnItemClickListener(this);
		swipe.setOnRefreshListener(this);
	}

	private void bindData() {
		// Only the cache is read here; the network load is left to onResume.
		getDataFromCache();
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), new DBHelper.GetDbData() {

			@Override
			public void getData(String data) {
				if (!TextUtils.isEmpty(data)) {
					try {
						ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(data);
						mItems = ItemServe.parserNotifyList(baseResponse.data);
						// Cached data is posted as an ordinary first-page success, so it also sets
						// the load-more state.
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
	}


	private void getDataFromService(final boolean isLoadMore) {
		final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		if(isLoadMore){
			// Load-more continues after the items already in the adapter, e.g. 20 after one full
			// page; a reload always starts at 0.
			params.put("start", "" + mAdapter.getCount());
		}else{
			params.put("start", "" + 0);
		}
		
		params.put("count", "" + mDefaultLoadNumber);
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-notice-list", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
					// A cn of 0 marks success; anything else, or a JSON error, falls through to
					// the failure message for the current mode.
					if (baseResponse.cn == 0) {
						mItems = ItemServe.parserNotifyList(baseResponse.data);
						if(!isLoadMore){
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							// Only first-page responses are cached, so the stored list is always a
							// top page, never a later one.
							DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), response);
							return;
						}else{
							sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(!isLoadMore){
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}else{
					sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
				}

			}

			@Override
			public void onError(VolleyError error) {
			    if(!isLoadMore){
                    sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
                }else{
                    sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
                }
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		// Only a pull-to-refresh resets the clock; loads from onResume reuse the old start time,
		// so the first one, measured from 0, is delivered at once.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ItemServe item = mAdapter.getItem(position);

		// The read report is sent with no listener, so its outcome is not checked; the item is
		// marked read locally right away so the row redraws as read.
		if (!item.isRead) {
			final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("noticeId", "" + item.noticeId);
			VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/read-notice", params, null);
			item.isRead = true;
			mAdapter.notifyDataSetChanged();
		}

		YLHServeManager.openActivity(mActivity, mQueue, mAdapter.getItem(position));
	}

	@Override
	public void onLoadMore() {
		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		// The footer tap goes through the list's own load-more start rather than calling the
		// request directly.
		lvNotify.startLoadingMore();
	}
	
	// Delivers the message no earlier than the default load time after the refresh started.
	private void sendHandlerMSGWithDelay(int msg){
		int defaultLoadTime = 1500;
		if(System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime){
			mHandler.sendEmptyMessage(msg);
		}else{
			// E.g. a result 500 ms after a pull-to-refresh waits another 1000 ms; load-more
			// results also pass through here, so one arriving soon after a refresh is held too.
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
