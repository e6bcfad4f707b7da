/*
 * Shows a merchant service's news as a pull-to-refresh list with an optional auto-scrolling banner
 * header, filled first from a database cache and then from a paged POST request. Network callbacks
 * only store parsed lists in mItems and mBannerItems, then post a message; mHandler applies them
 * to the adapter, spinner and list footer on the UI thread. A full reload asks for items from
 * offset 0 and caches the raw response under a key built from both ids, while load-more asks from
 * the adapter's current count. The touch listener, views and adapter must exist before bindData
 * starts loading, which is why onCreate runs the init steps in this order.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListNews;
import com.drasavia.yunlehui.adapter.AdapterNewsPager;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemNewsBanner;
import com.drasavia.yunlehui.entity.ItemNewsList;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressLint("InflateParams")
public class ActivityNewsList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener {
	/**
	 * Prefix of the cache key; it appears twice, before the merchant id and before the service id,
	 * so merchant 5 with service 7 reads and writes "news_list5news_list7".
	 */
	private final String DB_CACHE_KEY = "news_list";
	private static final String INTENT_MERCHANT_ID = "merchantId";
	private static final String INTENT_MERCHANT_SERVICE_ID = "merchantServiceId";
	private static final String INTENT_TITLE = "newsListName";
	/**
	 * Codes for mHandler; callbacks post these instead of touching views, so list and spinner
	 * updates from the network happen in handleMessage.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 10, MSG_LOAD_DATA_FAIL = 30, MSG_LOAD_MORE_DATA_SUCCESS = 21, MSG_LOAD_MORE_DATA_FAIL = 31, MSG_NETWORK_BREAK = 500;
	private final int MSG_SHOW_SWIPE = 234;

	private Activity mActivity;
	private RequestQueue mQueue;
	private TextView tvTitle;
	private View btnRefresh;
	private View layTitleBack;
	private View layError;
	private SwipeRefreshLayout swipeContent;
	private FooterListView lvContent;
	private List<ItemNewsList> mItems;
	/**
	 * Page size sent as "count" for both the first load and load-more, and given to the footer
	 * list; half of it is the threshold for deciding whether more pages exist.
	 */
	private int mDefaultLoadNumber = 20;
	private AdapterListNews mAdapter;
	/**
	 * Set when a full reload starts; sendHandlerMSGWithDelay measures from it to keep the refresh
	 * spinner up for at least 1.5 s.
	 */
	private long mRefreshStartTime;
	private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;
	private List<ItemNewsBanner> mBannerItems;
	private View mBannerView;
	private AutoViewPager vpBanner;
	private int mMerchantId;
	private int mMerchantServiceId;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				refreshList();
				// More pages are assumed only if the last response held at least half a page: with
				// 20 requested, 9 items turns load-more off and 10 keeps it on.
				lvContent.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
				swipeContent.setRefreshing(false);
				break;
			case MSG_LOAD_MORE_DATA_SUCCESS:
				mAdapter.notifyDataSetChangedMore(mItems);
				// mItems holds only the page just fetched, so the half-page test applies to that
				// page, not to the whole list.
				lvContent.setHasMore(mDefaultLoadNumber / 2 > mItems.size() ? false : true);
				break;
			case MSG_LOAD_MORE_DATA_FAIL:
				lvContent.setLoadError();
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeContent.setRefreshing(false);
				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeContent.setRefreshing(false);
				break;
			case  MSG_SHOW_SWIPE:
				swipeContent.setRefreshing(true);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Starts this screen with the merchant and service ids and the header title;
	 * FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity Context.
	 */
	public static void redirectToActivity(Context activity, String title, int merchantId, int merchantServiceId) {
		Intent i = new Intent(activity, ActivityNewsList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra keys double as the POST parameter names in both request methods.
        i.putExtra(INTENT_MERCHANT_ID, merchantId);
        i.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        i.putExtra(INTENT_TITLE, title);
		activity.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Stops the Volley dispatchers so queued requests are not run after the screen is gone.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mItems = new ArrayList<ItemNewsList>();
		mBannerItems = new ArrayList<ItemNewsBanner>();
	}

	private void initView() {
		layTitleBack = findViewById(R.id.lay_title_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		swipeContent = (SwipeRefreshLayout) findViewById(R.id.lay_news_list_swipe_refresh);
		swipeContent.setColorSchemeResources(R.color.base_blue);
		lvContent = (FooterListView) findViewById(R.id.lv_news);
		lvContent.initVariable(mDefaultLoadNumber, 3, this, swipeContent);
		layError = findViewById(R.id.lay_news_list_error);
		btnRefresh = findViewById(R.id.btn_refresh);

	}

	private void initListener() {
		swipeContent.setOnRefreshListener(this);
		lvContent.setOnItemClickListener(this);
		layTitleBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);

		// Created here because initBannerView attaches it to the banner pager, and the cache load
		// started in bindData can already build the banner.
		mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeContent);
	}

	private void bindData() {
	    // Missing extras fall back to 0, which is still sent as the id and used in the cache key.
	    mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
	    mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
	    String title = getIntent().getStringExtra(INTENT_TITLE);
	    if (null != title) {
	        tvTitle.setText(title);
	    }
		mAdapter = new AdapterListNews(mActivity, mQueue);
		lvContent.setAdapter(mAdapter);
		// The cache is requested before the network call so stored results can be shown while the
		// request runs.
		getDataFromCache();
		getDataFromService();
	}

	private void initBannerView() {
		// A banner left from a previous load is removed first so a reload replaces it rather than
		// adding a second header.
		if(lvContent.getHeaderViewsCount() == 1){
			lvContent.removeHeaderView(mBannerView);
		}

		// With no banner items the list is left without a header.
		if (mBannerItems.size() > 0) {
			mBannerView = mActivity.getLayoutInflater().inflate(R.layout.view_news_list_banner, null);

			vpBanner = (AutoViewPager) mBannerView.findViewById(R.id.vp_news_list_banner);
			vpBanner.setAdapter(new AdapterNewsPager(mActivity, mQueue, vpBanner, mBannerItems));
			vpBanner.setHintView(new IconHintView(mActivity, R.drawable.ic_banner_indicator_selected, R.drawable.ic_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6), ScreenUtils.dip2px(mActivity, 5)));
			vpBanner.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
			lvContent.addHeaderView(mBannerView);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vpBanner.getLayoutParams();
			// Pager height is 40% of the screen width, e.g. 432 px on a 1080 px wide screen.
			lp.height = (int) (ScreenUtils.getScreenWidth(this) * 0.4f);
		}
	}

	private void refreshList() {
		initBannerView();
		// The header is rebuilt before the adapter is reset so banner and list come from the same
		// load.
		mAdapter.notifyDataSetChanged(mItems);
		layError.setVisibility(View.GONE);
	}

	private void getDataFromCache() {
		// The callback parses the same response format the network load saves, so banner and list
		// are restored together.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY+mMerchantId+DB_CACHE_KEY+mMerchantServiceId, new DBHelper.GetDbData() {

			@Override
			public void getData(String data) {
				if (!TextUtils.isEmpty(data)) {
					try {
						ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(data);
						mBannerItems = ItemNewsBanner.parserBannerList(baseResponse.data);
						mItems = ItemNewsList.parserNewsList(baseResponse.data);
					} catch (Exception e) {
					    e.printStackTrace();
					    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                    }
					refreshList();
				}

			}
		});
	}

	private void getDataFromService() {
		// Offline, the spinner is stopped and a toast shown; no request is made and any cached
		// list stays.
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
		} else {
		    // Shows the spinner through the handler and starts the minimum-display clock used by
		    // sendHandlerMSGWithDelay.
		    mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
			mRefreshStartTime = System.currentTimeMillis();
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("start", "0");
			params.put("count", "" + mDefaultLoadNumber);
			params.put(INTENT_MERCHANT_ID, "" + mMerchantId);
			params.put(INTENT_MERCHANT_SERVICE_ID, "" + mMerchantServiceId);
			VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/news/get-list", params, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
						// A cn of 0 marks success; any other value, or a JSON parse error, falls
						// through to the failure message below.
						if (baseResponse.cn == 0) {
							mBannerItems = ItemNewsBanner.parserBannerList(baseResponse.data);
							mItems = ItemNewsList.parserNewsList(baseResponse.data);
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							// Only successful first-page responses are cached, as the raw string,
							// so the next cache read parses them the same way.
							DBCacheUtils.getInstance().saveData(DB_CACHE_KEY+mMerchantId+DB_CACHE_KEY+mMerchantServiceId, response);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}

				@Override
				public void onError(VolleyError error) {
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}
			});
		}
	}

	private void getMoreDataFromNet() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Offset is the number of items already in the adapter, e.g. 40 after two full pages, so
		// the next page follows them.
		params.put("start", "" + mAdapter.getCount());
		params.put("count", "" + mDefaultLoadNumber);
        params.put(INTENT_MERCHANT_ID, "" + mMerchantId);
        params.put(INTENT_MERCHANT_SERVICE_ID, "" + mMerchantServiceId);
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/news/get-list", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
					// Load-more replaces mItems with the new page only, which the handler hands to
					// notifyDataSetChangedMore; banner data in this response is ignored.
					if (baseResponse.cn == 0) {
						mItems = ItemNewsList.parserNewsList(baseResponse.data);
						if (null != mItems) {
							mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached for a non-zero cn or any parse exception; the footer is switched to its
				// error state.
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_title_back:
			finish();
			break;

		// Retry reloads from offset 0 and hides the error layout.
		case R.id.btn_refresh:
			getDataFromService();
			layError.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions include the banner header, so with a banner the third row (position 2)
		// maps to adapter item 1.
		position -= lvContent.getHeaderViewsCount();
		// Rows past the adapter's items are ignored.
		if (position < mAdapter.getCount()) {
			ItemNewsList item = mAdapter.getItem(position);
			ActivityBrowser.redirectToActivityWithShareImage(mActivity, item.url, item.title,item.hdCover);
		}
	}

	@Override
	public void onRefresh() {
		getDataFromService();
	}

	@Override
	public void onLoadMore() {
		getMoreDataFromNet();
	}

	/**
	 * Tapping the footer repeats the load-more request directly.
	 */
	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		getMoreDataFromNet();
	}

	// Delivers the message no earlier than the default load time after the refresh started.
	private void sendHandlerMSGWithDelay(int msg){
		int defaultLoadTime = 1500;
		if(System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime){
			mHandler.sendEmptyMessage(msg);
		}else{
			// E.g. a response 400 ms after the start is held for another 1100 ms; load-more does
			// not use this helper.
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
