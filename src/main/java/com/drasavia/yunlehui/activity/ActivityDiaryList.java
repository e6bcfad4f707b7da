/*
 * Shows one user's diary posts in a pull-to-refresh list with load-more paging. On creation it
 * draws any cached first page, then asks the server for a fresh first page. A swipe refresh
 * repeats that request, and the list footer asks for further pages starting at the adapter's
 * current row count. Every cache and network result becomes a handler message, so list and spinner
 * updates run in handleMessage; after a swipe, results are held back until 1500 ms have passed
 * since it began. Like and comment taps from the adapter either post a like toggle or open the
 * chat screen for that post.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterCircle;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityDiaryList extends BaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterCircle.ITopicListener,
		FooterListView.OnLoadMoreListener, AbsListView.OnScrollListener {

	/**
	 * Intent extra key for the user id; a missing extra reads as 0 in initVariable.
	 */
	private final static String INTENT_USER_ID = "intent_user_id";

	private final int MSG_LOAD_IMAGES = 1000;
	private final int MSG_LOAD_DATA_SUCCESS = 1001;
	private final int MSG_LOAD_DATA_FAIL = 1002;
	private final int MSG_LOAD_MORE_DATA_SUCCESS = 1003;
	private final int MSG_LOAD_MORE_DATA_FAIL = 1004;
	/**
	 * Page size sent as count on every list request and also handed to the footer list.
	 */
	private final int mDefaultLoadCount = 20;

	/**
	 * Sent as userId and appended to the cache key, so each user's first page is cached under its
	 * own key.
	 */
	private int mUserId;

	/**
	 * Stays 0 until the first swipe refresh, which makes sendMsgDelay deliver the initial load's
	 * result at once.
	 */
	private long mStartRefreshTime;
	private RequestQueue mQueue;

	/**
	 * Holds only the most recently received page, not the whole list: cache, first-page and
	 * load-more results each replace it before the matching message passes it to the adapter.
	 */
	private List<ItemListCircleTopic> mItems;

	private AdapterCircle mAdapter;

	private View layBack;
	private SwipeRefreshLayout layRefresh;
	private FooterListView lvContent;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
	 * activity.
	 */
	public static void redirectToActivity(Context context, int userId) {
		Intent intent = new Intent(context, ActivityDiaryList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_USER_ID, userId);
		context.startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOAD_IMAGES:
					mAdapter.loadImage();
					break;
				case MSG_LOAD_DATA_SUCCESS:
					layRefresh.setRefreshing(false);
					lvContent.setHasMore(10 > mItems.size() ? false : true);
					mAdapter.notifyDataSetChanged(mItems);

					break;
				case MSG_LOAD_DATA_FAIL:
					layRefresh.setRefreshing(false);
					ToastUtils.show(R.string.toast_network_error);
					break;
				case MSG_LOAD_MORE_DATA_SUCCESS:
					lvContent.setHasMore(10 > mItems.size() ? false : true);
					mAdapter.notifyDataSetChangedLoadMore(mItems);
					break;
				case MSG_LOAD_MORE_DATA_FAIL:
					// Keeps the current rows and puts the footer into its error state.
					lvContent.setLoadError();
					break;
			}
			super.handleMessage(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_diary);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * 初始化变量
	 */
	private void initVariable() {
		// One queue per activity, stopped in onDestroy; the adapter and the chat screen launcher
		// both use it.
		mQueue = Volley.newRequestQueue(this);

		mUserId = getIntent().getIntExtra(INTENT_USER_ID, 0);
		mAdapter = new AdapterCircle(this, mQueue, this);

		mItems = new ArrayList<>();
	}

	/**
	 * 添加View到页面
	 */
	private void initView() {

		layBack = findViewById(R.id.lay_diary_back);
		layRefresh = (SwipeRefreshLayout) findViewById(R.id.swip_diary);
		lvContent = (FooterListView) findViewById(R.id.lv_diary_content);

		layRefresh.setColorSchemeResources(R.color.base_blue);
		lvContent.initVariable(mDefaultLoadCount, 3, this, layRefresh);
		mAdapter.setListView(lvContent);
	}

	/**
	 * 添加监听
	 */
	private void initListener() {
		layBack.setOnClickListener(this);
		layRefresh.setOnRefreshListener(this);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnScrollListener(this);
	}

	/**
	 * 绑定数据到View
	 */
	private void bindData() {
		// The cache read is started first so stored rows can appear before the server replies; a
		// successful reply then replaces them.
		getDataFromCache();
		getDataFromServer(false);
	}

	private void getDataFromCache() {
		// The key matches the one written after a successful first-page fetch: the endpoint path
		// plus the user id, e.g. user 42 uses "/app/users/get-diarys42".
		DBCacheUtils.getInstance().getData("/app/users/get-diarys" + mUserId,
				new DBHelper.GetDbData() {
					@Override
					public void getData(String data) {
						// An empty or missing entry leaves the list untouched; a parse failure is
						// only logged.
						if (!TextUtils.isEmpty(data)) {
							try {
								ItemResponseBase cn = ItemResponseBase.parserBaseResponse(data);
								mItems = ItemListCircleTopic.parserDiaryList(cn.data);
								mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getDataFromServer(final boolean isLoadMore) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		if (!isLoadMore) {
			params.put("start", "0");
		} else {
			// Load-more offsets by the rows already in the adapter, e.g. 20 shown rows give
			// start=20, count=20.
			params.put("start", "" + mAdapter.getCount());
		}
		params.put("count", "" + mDefaultLoadCount);
		params.put("userId", "" + mUserId);


		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-diarys", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase cn = ItemResponseBase.parserBaseResponse(response);
					// Only a cn value of 0 counts as success; any other value, like a
					// JSONException, falls through to the failure messages below.
					if (cn.cn == 0) {
						mItems = ItemListCircleTopic.parserDiaryList(cn.data);
						if (!isLoadMore) {
							sendMsgDelay(MSG_LOAD_DATA_SUCCESS);
							// Only first-page responses are cached, as raw response text, so
							// getDataFromCache can parse them the same way.
							DBCacheUtils.getInstance().saveData("/app/users/get-diarys" + mUserId, response);
						} else {
							mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!isLoadMore) {
					sendMsgDelay(MSG_LOAD_DATA_FAIL);
				} else {
					sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (!isLoadMore) {
					sendMsgDelay(MSG_LOAD_DATA_FAIL);
				} else {
					sendMsgDelay(MSG_LOAD_MORE_DATA_FAIL);
				}
			}
		});

	}


	/**
	 * 点赞
	 *
	 * @param position
	 */
	private void upCircleData(int position) {
		// Captured as final so the callback updates this same item object once the request
		// returns.
		final ItemListCircleTopic item = mAdapter.getItem(position);

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("circlesId", "" + item.circleId);
		params.put("trendsId", "" + item.id);
		params.put("type", "" + item.hasUp); // 该字段标示为当前状态, 1表示在赞了现在取消赞, 0表示没赞现在赞
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/up-trends", params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase cn = ItemResponseBase.parserBaseResponse(response);
							if (cn.cn == 0) {
								// Local state flips only after the server confirms, e.g. hasUp 1
								// with upCount 5 becomes hasUp 0 with upCount 4.
								if (item.hasUp == 1) {
									item.hasUp = 0;
									item.upCount--;
								} else {
									item.hasUp = 1;
									item.upCount++;
								}
								mAdapter.notifyDataSetChanged();
							} else {
								ToastUtils.show(cn.message);
							}
						} catch (JSONException e) {
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error) {
						ToastUtils.show(R.string.toast_network_error);
					}
				});

	}

	private void commentCircleData(int position) {
		ItemListCircleTopic item = mAdapter.getItem(position);
		// Same launch as a row tap except that the final flag is true.
		ActivityChat.redirectToActivityHasTop(this, mQueue, item.circleId, item.id, true);

	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		mStartRefreshTime = System.currentTimeMillis();
		getDataFromServer(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past the adapter's item count are ignored, so any rows the list shows
		// after the data do nothing.
		if (position < mAdapter.getCount()) {
			ItemListCircleTopic item = mAdapter.getItem(position);
			ActivityChat.redirectToActivityHasTop(this, mQueue, item.circleId, item.id, false);
		}
	}

	@Override
	public void onClickUp(int position) {
		upCircleData(position);
	}

	@Override
	public void onClickComment(int position) {
		commentCircleData(position);
	}

	@Override
	public void onLoadImage() {
		mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
	}

	@Override
	public void onLoadMore() {
		getDataFromServer(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus footerStatus) {
		// A footer tap hands control back to the list, which manages its own loading state.
		lvContent.startLoadingMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Images load only once scrolling stops, not while the list is moving.
		if (scrollState == SCROLL_STATE_IDLE) {
			mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * 动画结束时间到后显示数据
	 */
	private void sendMsgDelay(int msg) {
		// Minimum time the refresh animation stays visible before a result is shown.
		int defaultLoadTime = 1500;

		long curTime = System.currentTimeMillis();
		if (curTime - mStartRefreshTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			// Example: a refresh started at T and answered at T+400 ms is delivered after a
			// further 1100 ms; if answered at T+2000 ms it is sent at once.
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (curTime - mStartRefreshTime));
		}
	}
}
