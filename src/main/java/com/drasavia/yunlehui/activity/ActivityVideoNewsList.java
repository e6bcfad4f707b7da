/*
 * Shows a paged list of VR video items for one merchant and service. On creation it reads the
 * title and ids from the launching intent, shows any cached response from the local database,
 * requests the first page from the server and binds the video download service. Cache and server
 * results are parsed into mItems and routed to mHandler through sendHandlerMSGWithDelay, which
 * then replaces or appends adapter rows. Pull-to-refresh and footer load-more both call
 * getDataFromService and differ only in start offset and message codes. Images for visible rows
 * load when scrolling stops or when the adapter asks.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListVideoNews;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemLoadImage;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.filedownload.VideoDownloadUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityVideoNewsList extends BaseActivity implements
		ItemLoadImage.OnLoadImagesListener, AdapterView.OnItemClickListener, View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, FooterListView.OnLoadMoreListener,
		VideoDownloadUtils.DownloadConnectListener {
	/**
	 * Cache key prefix; the full key adds merchant id, "&" and service id, so ids 7 and 3 give
	 * "db_cache_video_news7&3" and each pair keeps its own cached response.
	 */
	private final String DB_CACHE_VIDEO_NEWS = "db_cache_video_news";

	/**
	 * Extra keys written by redirectToActivity and read back in initVariable.
	 */
	private static final String INTENT_TITLE = "intent_title";
	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

	/**
	 * Codes handled by mHandler; first-page and load-more results use separate codes so the
	 * handler knows whether to replace or append rows.
	 */
	private final int MSG_GET_DATA_SUCCESS = 1001;
	private final int MSG_GET_DATA_FAIL = 1002;
	private final int MSG_GET_MORE_DATA_SUCCESS = 1003;
	private final int MSG_GET_MORE_DATA_FAIL = 1004;
	private final int MSG_LOAD_IMAGES = 1005;

	private Activity mActivity;

	private View layBack;
	private TextView tvTitle;
	private SwipeRefreshLayout swipeVideoNews;
	private FooterListView lvVideoNews;

	private RequestQueue mQueue;
	private AdapterListVideoNews mAdapter;
	private List<ItemVRList> mItems;

	private String mTitle;
	private int mMerchantId;
	private int mMerchantServiceId;
	
	/**
	 * Zero until the first pull, so messages from the initial load are never held back.
	 */
	private long mRefreshStartTime;

	/**
	 * Sent as "count" for both first page and load-more, and also given to the footer list.
	 */
	private final int mDefaultLoadCount = 20;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context.
	 */
	public static void redirectToActivity(Context context, String title,
			int merchantId, int merchantServiceId) {
		Intent intent = new Intent(context, ActivityVideoNewsList.class);
		intent.putExtra(INTENT_TITLE, title);
		intent.putExtra(INTENT_MERCHANT_ID, merchantId);
		intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_news_list);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Releases the download tasks and the service bound in bindData, then stops the Volley
		// queue so no queued requests are dispatched for this screen.
		VideoDownloadUtils.getInstance().stopAllTasks();
		VideoDownloadUtils.getInstance().unBindService();

		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);

		mItems = new ArrayList<ItemVRList>();
		mAdapter = new AdapterListVideoNews(mActivity, mQueue, this);

		mTitle = getIntent().getStringExtra(INTENT_TITLE);
		// Missing extras default to 0, which is then sent to the server and used in the cache key.
		mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
		mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID,
				0);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		swipeVideoNews = (SwipeRefreshLayout) findViewById(R.id.swipe_video_list);
		swipeVideoNews.setColorSchemeResources(R.color.base_blue);
		lvVideoNews = (FooterListView) findViewById(R.id.lv_video_list);
		// The footer list receives the page size, this activity as its load-more listener and the
		// swipe layout it works with.
		lvVideoNews.initVariable(mDefaultLoadCount, 3, this, swipeVideoNews);
		lvVideoNews.setAdapter(mAdapter);
	}

	private void initListener() {
		layBack.setOnClickListener(this);

		swipeVideoNews.setOnRefreshListener(this);
		lvVideoNews.setOnItemClickListener(this);
		lvVideoNews.setOnScrollListener(this);
	}

	private void bindData() {
		tvTitle.setText(mTitle);
		// The cache is read before the request so rows can show at once; both paths post
		// MSG_GET_DATA_SUCCESS, so whichever result arrives later is what stays on screen.
		getDataFromCache();
		getDataFromService(false);

		// connected and disconnected below redraw the adapter when this binding changes state.
		VideoDownloadUtils.getInstance().bindService(this);
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(
				DB_CACHE_VIDEO_NEWS + mMerchantId + "&" + mMerchantServiceId,
				new DBHelper.GetDbData() {

					@Override
					public void getData(String result) {
						// No cached entry yet; the server response fills the list instead.
						if (result == null || result.isEmpty()) {
							return;
						}

						try {
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(result);
							// Only cn == 0 counts as a usable response; anything else is ignored
							// here.
							if (item.cn == 0) {
								mItems = ItemVRList.parserList(item.data,
										"list");

								sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getDataFromService(final boolean isLoadMore) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		if (isLoadMore) {
			// The offset is the adapter's current row count: with 20 rows shown the next request
			// asks for start=20, count=20.
			params.put("start", "" + mAdapter.getCount());
			params.put("count", "" + mDefaultLoadCount);
		} else {
			params.put("start", 0 + "");
			params.put("count", "" + mDefaultLoadCount);
		}

		params.put("merchantId", mMerchantId + "");
		params.put("merchantServiceId", mMerchantServiceId + "");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/vrVideo/get-some", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(response);
							if (item.cn == 0) {
								mItems = ItemVRList
										.parserList(item.data, "list");
								if (isLoadMore) {
									sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_SUCCESS);
								} else {
									sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
									// Only a successful first page is cached, so load-more pages
									// never overwrite the stored response.
									DBCacheUtils.getInstance().saveData(
											DB_CACHE_VIDEO_NEWS + mMerchantId
													+ "&" + mMerchantServiceId,
											response);
								}

								// The footer decision uses the size of the page just received: 10
								// or fewer rows stop further loading, a full page of 20 keeps it
								// on.
								if (mItems.size() <= 10) {
									lvVideoNews.setHasMore(false);
								} else {
									lvVideoNews.setHasMore(true);
								}

								// Returning skips the failure messages below, which are reached
								// only when cn is nonzero.
								return;
							}
						} catch (Exception e) {
							sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
						}

						if (isLoadMore) {
							sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
						} else {
							sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
						}
					}

					@Override
					public void onError(VolleyError error) {
						if (isLoadMore) {
							sendHandlerMSGWithDelay(MSG_GET_MORE_DATA_FAIL);
						} else {
							sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		// Recording the start time lets sendHandlerMSGWithDelay hold the spinner for its minimum
		// time.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}

	@Override
	public void onLoadImage() {
		mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ItemVRList item = mAdapter.getItem(position);
		// Items of type 1 or 2 do not open the browser; every other type opens its newsUrl with
		// title and image for sharing.
		if (item.type == 1 || item.type == 2) {
			return;
		}

		ActivityBrowser.redirectToActivityWithShareImage(mActivity,
				item.newsUrl, item.title, item.image);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// Images are loaded only once the list is idle, for the rows currently visible.
			mHandler.sendEmptyMessage(MSG_LOAD_IMAGES);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onLoadMore() {
		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		// Taps during a load are ignored so the same page is not requested twice.
		if (status == FooterListView.FooterStatus.LOADING) {
			return;
		}

		lvVideoNews.startLoadingMore();
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

	@Override
	public void connected() {
		// runOnUiThread makes the adapter refresh run on the UI thread whichever thread calls
		// back.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void disconnected() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Every list outcome is applied here, and each one stops the swipe spinner.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				swipeVideoNews.setRefreshing(false);
				// Replaces all rows with the first page, whether it came from cache or server.
				mAdapter.notifyDataSetChanged(mItems);
				break;
			case MSG_GET_DATA_FAIL:
				swipeVideoNews.setRefreshing(false);
				ToastUtils.show("数据加载失败");
				break;
			case MSG_GET_MORE_DATA_SUCCESS:
				swipeVideoNews.setRefreshing(false);
				// Appends the new page after the rows already shown.
				mAdapter.notifyDataSetChangedMore(mItems);
				break;
			case MSG_GET_MORE_DATA_FAIL:
				swipeVideoNews.setRefreshing(false);
				lvVideoNews.setLoadError();
				break;
			case MSG_LOAD_IMAGES:
				mAdapter.loadImages(lvVideoNews.getFirstVisiblePosition(),
						lvVideoNews.getLastVisiblePosition());
				break;
			}
		}

	};
	
	// Keeps the refresh indicator visible for at least 1.5 s after a pull-to-refresh
	private void sendHandlerMSGWithDelay(int msg){
		// Example: a pull at time t answered at t+400 ms is posted 1100 ms later, while an answer
		// after 1600 ms is posted at once.
		int defaultLoadTime = 1500;
		if(System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime){
			mHandler.sendEmptyMessage(msg);
		}else{
			mHandler.sendEmptyMessageDelayed(msg, 
					defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
