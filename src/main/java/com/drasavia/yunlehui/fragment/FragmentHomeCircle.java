/*
 * Shows the home screen's circle page: a banner pager above a grid of circles, or an empty page
 * with a join button when the grid has no items. Data is first read from a local cache keyed per
 * garden, then fetched from the server on resume, on pull-to-refresh and on garden change, but
 * only when both the garden id and the stored user id are non-zero. A successful server reply
 * replaces both lists, is saved back to the cache and reaches refreshList through mHandler. The
 * handler messages also drive the refresh spinner and error toasts.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivityJoinCircle;
import com.drasavia.yunlehui.adapter.AdapterHomeCircleBanner;
import com.drasavia.yunlehui.adapter.AdapterHomeCircleGrid;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemHomeCircleGrid;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentHomeCircle extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/**
	 * The garden id is appended to this prefix, so each garden has its own cache entry (garden 7
	 * reads and writes "home_circle7").
	 */
	private final static String DB_CACHE_KEY = "home_circle";
	private final static int MSG_LOAD_DATA_FAIL = 102;
	private final static int MSG_LOAD_DATA_SUCCESS = 201;
	/**
	 * These what-codes are handled in mHandler; the success and failure codes are sent through
	 * sendHandlerMSGWithDelay, the others directly.
	 */
	private final static int MSG_NETWORK_BREAK = 233;
	private final static int MSG_SHOW_SWIPE = 234;

	private ActivityHome mActivity;
	private RequestQueue mQueue;
	private View mView;
	private View btnJoin;
	private LinearLayout layMain;
	private View layBanner;
	private SwipeRefreshLayout swipeContent;
	private List<ItemHomeCircleGrid> mGridItems;
	private MeasuredGridView gvCircle;
	private AdapterHomeCircleGrid mAdapterGrid;
	private View layEmptyPage;
	private View btnEmptyJoin;
	private List<ItemServe> mBannerItems;
	private ItemServe mDefaultBannerItem;
	private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;
	/**
	 * Set only by onRefresh; loads started from onResume or changedGarden measure their delay
	 * against the last pull time, or 0, so they are normally posted at once.
	 */
	private long mRefreshStartTime;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home_circle, null);
		initVariable();
		initView();
		initListener();
		bindData();
		return mView;
	}

	@Override
	public void onResume() {
		// A server load needs both a selected garden and a logged-in user; otherwise only the
		// cached data from onCreateView is shown.
		if (mActivity.getGardenId() != 0 && SPUtils.getInstance().getInt("user_id", 0) != 0)
			getDataFromService();
		super.onResume();
	}

	private void initVariable() {
		mActivity = (ActivityHome) getActivity();
		mQueue = mActivity.getQueue();
		mGridItems = new ArrayList<>();
		mBannerItems = new ArrayList<>();
	}

	private void initView() {
		btnJoin = mView.findViewById(R.id.btn_home_circle_join);
		layMain = (LinearLayout) mView.findViewById(R.id.lay_home_circle_main);
		swipeContent = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_home_circle);
		swipeContent.setColorSchemeResources(R.color.base_blue);
		// The adapter starts without items; refreshList hands it the list through
		// notifyDataSetChanged(List).
		mAdapterGrid = new AdapterHomeCircleGrid(getActivity(), null);
		gvCircle = (MeasuredGridView) mView.findViewById(R.id.gv_home_circle);
		gvCircle.setAdapter(mAdapterGrid);
		gvCircle.setFocusable(false);
		layEmptyPage = mView.findViewById(R.id.lay_home_circle_empty);
		btnEmptyJoin = mView.findViewById(R.id.btn_home_circle_empty_join);
	}

	private void initListener() {
		btnJoin.setOnClickListener(this);
		swipeContent.setOnRefreshListener(this);
		btnEmptyJoin.setOnClickListener(this);
		gvCircle.setOnItemClickListener(this);
		// One touch listener wrapping the swipe layout, later attached to each banner pager built
		// in initBannerView.
		mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeContent);
	}

	private void bindData() {
		getDataFromCache();
	}

	@SuppressLint("InflateParams")
	private void initBannerView() {
		// refreshList can run several times, so a banner left at index 0 by an earlier call is
		// removed before a new one is inserted there.
		if (layMain.getChildAt(0) == layBanner) {
			layMain.removeView(layBanner);
		}
		if (mBannerItems.size() > 0) {
			layBanner = mActivity.getLayoutInflater().inflate(R.layout.item_home_circle_banner, null);
			AutoViewPager vpBanner = (AutoViewPager) layBanner.findViewById(R.id.vp_home_circle_banner);
			vpBanner.setAdapter(new AdapterHomeCircleBanner(mActivity, mQueue, vpBanner, mBannerItems));
			vpBanner.setHintView(new IconHintView(mActivity, R.drawable.ic_banner_indicator_selected, R.drawable.ic_banner_indicator_normal, ScreenUtils.dip2px(mActivity, 6), ScreenUtils
					.dip2px(mActivity, 5)));
			vpBanner.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
			layMain.addView(layBanner, 0);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vpBanner.getLayoutParams();
			// The banner is 40% of the screen width tall, e.g. 1080 px wide gives 432 px.
			lp.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.4f);
		}
	}

	private void showEmptyPage() {
		ImageView ivEmpty = (ImageView) layEmptyPage.findViewById(R.id.iv_home_circle_empty);
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) ivEmpty.getLayoutParams();
		// The empty image is a square 45% of the screen width, e.g. 486 px on a 1080 px screen.
		int imageLength = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.45);
		lp2.width = imageLength;
		lp2.height = imageLength;
		ivEmpty.setLayoutParams(lp2);
		layEmptyPage.setVisibility(View.VISIBLE);
		gvCircle.setVisibility(View.GONE);
	}

	/**
	 * get data from DBUtils
	 */
	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mActivity.getGardenId(), new DBHelper.GetDbData() {
			@Override
			public void getData(String data) {
				// A missing or empty cache entry leaves the page untouched. If parsing throws
				// partway, the lists keep whatever they held before the failing step, and
				// refreshList still runs.
				if (!TextUtils.isEmpty(data)) {
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
						// banner
						mBannerItems = ItemServe.parserServeList(base.data.getJSONArray("head"));
						// grid
						mGridItems = ItemHomeCircleGrid.parserHomeCircleGrids(base.data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					refreshList();
				}
			}
		});
	}

	private void getDataFromService() {
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
		} else {
			// The spinner is forced on only when nothing is displayed yet; a pull-to-refresh
			// already shows its own spinner.
			if (mAdapterGrid.getCount() + mBannerItems.size() == 0) {
				mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
			}
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/circles/get-list", params, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
						// Only cn == 0 counts as success; any other code, or a JSONException,
						// falls through to the failure message below.
						if (base.cn == 0) {
							mBannerItems = ItemServe.parserServeList(JsonParserBase.getJSONArray(base.data, "head"));
							mGridItems = ItemHomeCircleGrid.parserHomeCircleGrids(base.data);
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							// The raw response text is cached, not the parsed lists, so
							// getDataFromCache re-parses it with the same parsers.
							DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mActivity.getGardenId(), response);
							YLHZhugeStatisticalTools.updateIdentifyUser(mActivity,"加入圈子数",""+mGridItems.size());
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

	private void refreshList() {
		mAdapterGrid.notifyDataSetChanged(mGridItems);
		// One default banner instance is created once per fragment and kept at the front of the
		// banner list.
		if (mDefaultBannerItem == null) {
			mDefaultBannerItem = new ItemServe();
			mDefaultBannerItem.logo = "http://images.example/banner/circle_bannar.jpg";
			mDefaultBannerItem.type = "";
		}
		// Each load replaces mBannerItems with a newly parsed list, so the default item is put
		// back after every load; this check stops it from being added twice when the same list is
		// shown again.
		if (!mBannerItems.contains(mDefaultBannerItem)) {
			mBannerItems.add(0, mDefaultBannerItem);
		}
		initBannerView();
		if (mBannerItems.size() == 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layEmptyPage.getLayoutParams();
			// With no banner the empty page is pushed down by 20% of the screen height; with a
			// banner it sits directly below it.
			lp.topMargin = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.2);
			layEmptyPage.setLayoutParams(lp);
		} else {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layEmptyPage.getLayoutParams();
			lp.topMargin = 0;
			layEmptyPage.setLayoutParams(lp);
		}
		if (mGridItems.size() > 0) {
			layEmptyPage.setVisibility(View.GONE);
			gvCircle.setVisibility(View.VISIBLE);
		} else {
			showEmptyPage();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_circle_join:
		case R.id.btn_home_circle_empty_join:
			ActivityJoinCircle.redirectToActivity(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so network
	 * callbacks reach the views through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeContent.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_SUCCESS:
				refreshList();
				swipeContent.setRefreshing(false);
				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeContent.setRefreshing(false);
				break;
			case MSG_SHOW_SWIPE:
				swipeContent.setRefreshing(true);
				break;
			default:
				break;
			}
			// The switch handles every message; the super call adds nothing to the handling above.
			super.handleMessage(msg);
		};
	};

	private void sendHandlerMSGWithDelay(int msg) {
		long defaultLoadTime = 1500;
		// Keeps the spinner visible for at least 1500 ms after a pull: a reply after 400 ms is
		// posted with a 1100 ms delay, and a reply after 2000 ms is posted at once.
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

	/**
	 * 花园切换 自动加载数据
	 */
	public void changedGarden() {
		// Reads the new garden's cache entry first, so its data appears before the server reply,
		// then fetches under the same conditions as onResume.
		getDataFromCache();
		if (mActivity.getGardenId() != 0 && SPUtils.getInstance().getInt("user_id", 0) != 0)
			getDataFromService();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at the tapped position supplies the topic list's name and id, and its name is
		// logged as an entry event.
		ActivityCircleTopicList.redirectToActivity(mActivity, mAdapterGrid.getItem(position).name, mAdapterGrid.getItem(position).id);
		YLHZhugeStatisticalTools.setUserEntranceCirclesEvent(mActivity,mAdapterGrid.getItem(position).name);
	}

}
