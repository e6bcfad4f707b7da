/*
 * Shows a pull-to-refresh list of nearby entries for the garden id stored in shared preferences,
 * with a header of service grids above it. The list and the header are both filled first from a
 * database cache keyed by that garden id and then requested from the server, and responses that
 * parse with status 0 overwrite the cache. Network results reach the list views only through
 * messages posted to a handler, which updates the adapter, the footer, the empty view and the
 * refresh spinner. Paging adds further pages through the footer list view, and changing garden
 * reruns the whole load.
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
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivityNearbyDetail;
import com.drasavia.yunlehui.adapter.AdapterGridServe;
import com.drasavia.yunlehui.adapter.AdapterGridServeImage;
import com.drasavia.yunlehui.adapter.AdapterListNearby;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemHomeServeGroup;
import com.drasavia.yunlehui.entity.ItemListNearby;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.OnTouchWithoutSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentHomeNearby extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, FooterListView.OnLoadMoreListener {
	/**
	 * Cache keys get the garden id appended, so garden 5 stores the list under "nearby_list5"; an
	 * unset id gives the suffix 0.
	 */
	private static final String DB_CACHE_KEY = "nearby_list";
	private static final String DB_CACHE_TOP_KEY = "nearby_top";

	/**
	 * Message codes routed through mHandler; they only need to differ from one another.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
	private final int MSG_LOAD_MORE_DATA_FAIL = 24;
	private final int MSG_NETWORK_BREAK = 500;
	private final int MSG_SHOW_SWIPE = 234;

	private ActivityHome mActivity;
	private View mView;
	private View mTopView;

	private RequestQueue mQueue;

	private SwipeRefreshLayout swipeNearby;
	private FooterListView lvNearby;
	private LinearLayout layTop;
	private View layEmpty;

	private AdapterListNearby mAdapter;
	private OnTouchWithoutSwipeRefreshLayout mOnTouchWithoutSwipeRefreshLayout;

	/**
	 * Holds the latest parsed page: after a full load it is the first page, and after a load-more
	 * it is only the newly fetched page, not the whole list.
	 */
	private List<ItemListNearby> mItems;
	private List<ItemHomeServeGroup> mGroups;

	/**
	 * Set when the user pulls to refresh and zero until then, so results of the initial load are
	 * delivered without delay.
	 */
	private long mRefreshStartTime;
	/**
	 * Page size sent to the server and also the paging threshold: a page of more than half of it
	 * (over 10 items) is taken to mean more may follow.
	 */
	private int mDefaultLoadNumber = 20;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				// With 20 items hasMore is true; with 8 it is false and the footer stops asking
				// for more.
				lvNearby.setHasMore(mItems.size() > mDefaultLoadNumber / 2 ? true : false);
				// The empty view sits inside the header, so it can only show once refreshTop has
				// added the header.
				layEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				swipeNearby.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeNearby.setRefreshing(false);
				break;
			case MSG_LOAD_MORE_DATA_SUCCESS:
				// Passes just the new page; the adapter's "more" variant is expected to add it to
				// what it already holds.
				mAdapter.notifyDataSetChangedMore(mItems);
				lvNearby.setHasMore(mItems.size() > mDefaultLoadNumber / 2 ? true : false);
				break;
			case MSG_LOAD_MORE_DATA_FAIL:
				lvNearby.setLoadError();
				break;
			case MSG_SHOW_SWIPE:
				swipeNearby.setRefreshing(true);
				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeNearby.setRefreshing(false);
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout params from the XML root are not resolved against the
		// container.
		mView = inflater.inflate(R.layout.fragment_home_nearby, null);

		// Order matters: variables must exist before the views are configured, and views must
		// exist before listeners and data binding use them.
		initVariable();
		initView();
		initListener();
		bindData();

		return mView;
	}

	private void initVariable() {
		// Assumes the host is ActivityHome; any other activity throws a ClassCastException here.
		mActivity = (ActivityHome) getActivity();
		mQueue = mActivity.getQueue();

		mAdapter = new AdapterListNearby(mActivity);

		mGroups = new ArrayList<ItemHomeServeGroup>();
	}

	private void initView() {
		swipeNearby = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_nearby);
		swipeNearby.setColorSchemeResources(R.color.base_blue);

		lvNearby = (FooterListView) mView.findViewById(R.id.lv_nearby_content);
		// Registers this fragment as the load-more listener and passes the swipe layout along with
		// the page size.
		lvNearby.initVariable(mDefaultLoadNumber, 3, this, swipeNearby);
		// Attached to each header grid in refreshTop.
		mOnTouchWithoutSwipeRefreshLayout = new OnTouchWithoutSwipeRefreshLayout(swipeNearby);

		mTopView = View.inflate(mActivity, R.layout.view_nearby_top, null);
		layTop = (LinearLayout) mTopView.findViewById(R.id.lay_nearby_top);
		// The header view is built here but added to the list only after top data arrives.
		layEmpty = mTopView.findViewById(R.id.lay_nearby_empty);

		lvNearby.setAdapter(mAdapter);
	}

	private void initListener() {
		lvNearby.setOnItemClickListener(this);
		swipeNearby.setOnRefreshListener(this);
	}

	/**
	 * Cache reads come before network requests so stored content can appear at once and be
	 * replaced when the server answers.
	 */
	private void bindData() {
		getTopDataFromCache();
		getTopDataFromService();
		getDataFromCache();
		getDataFromService();
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("garden_id", 0),
				new DBHelper.GetDbData() {

					@Override
					public void getData(String data) {
						if (!TextUtils.isEmpty(data)) {
							try {
								ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
								// A cached response with a non-zero status code is ignored and
								// leaves the list as it was.
								if (base.cn != 0)
									return;

								mItems = ItemListNearby.parserListNearby(base.data);
								mAdapter.notifyDataSetChanged(mItems);
							} catch (Exception e) {
								e.printStackTrace();
								// A corrupt cache entry is reported the same way as a failed
								// network load.
								mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
							}
						}
					}
				});
	}

	private void getDataFromService() {
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			// Without a connection no request is sent; the handler shows a toast and clears the
			// spinner.
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
			return;
		}

		mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// A full load always starts from offset 0 and replaces the list.
		params.put("start", 0 + "");
		params.put("count", mDefaultLoadNumber + "");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-nearby", params,
				new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						mItems = ItemListNearby.parserListNearby(base.data);
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
						// The raw response is cached only after it parsed with status 0, so a
						// later cache read can reuse it as it is.
						DBCacheUtils.getInstance().saveData(
								DB_CACHE_KEY + SPUtils.getInstance().getInt("garden_id", 0), response);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached both for a non-zero status and for a parse exception.
				sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
			}
		});
	}

	private void getMoreDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// The offset is the number of items the adapter already holds, for example 20 after the
		// first page.
		params.put("start", mAdapter.getCount() + "");
		params.put("limit", mDefaultLoadNumber + "");

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-nearby", params,
				new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						mItems = ItemListNearby.parserListNearby(base.data);
						// Load-more results skip the minimum-spinner delay because the swipe
						// indicator is not involved.
						mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_SUCCESS);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				mHandler.sendEmptyMessage(MSG_LOAD_MORE_DATA_FAIL);
			}
		});
	}

	private void getTopDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_TOP_KEY + SPUtils.getInstance().getInt("garden_id", 0),
				new DBHelper.GetDbData() {

					@Override
					public void getData(String data) {
						if (!TextUtils.isEmpty(data)) {
							try {
								ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
								// Cached header groups are rendered at once, and refreshTop
								// replaces any header views already built.
								mGroups = ItemHomeServeGroup.parserHomeServe(base.data, "nearby");
								refreshTop();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getTopDataFromService() {
		// Offline, the header request is skipped without a message, because the list request
		// already shows the network toast.
		if (!NetWorkUtils.isNetworkConnected(mActivity))
			return;

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/nearby/get-categroy", params,
				new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						mGroups = ItemHomeServeGroup.parserHomeServe(base.data, "nearby");
						refreshTop();
						DBCacheUtils.getInstance().saveData(
								DB_CACHE_TOP_KEY + SPUtils.getInstance().getInt("garden_id", 0), response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(VolleyError error) {
				ToastUtils.show(R.string.toast_network_error);
				swipeNearby.setRefreshing(false);
			}
		});
	}

	private void refreshTop() {
		// Clears the previous grids so repeated loads, such as the cache read followed by the
		// server response, do not stack duplicates.
		layTop.removeAllViewsInLayout();
		for (int i = 0; i < mGroups.size(); i++) {
			ItemHomeServeGroup group = mGroups.get(i);
			switch (group.type) {
			// Each grid module gets its own adapter built from its group, and the touch listener
			// is attached after the view is added.
			case "HouseMenuMODULE":
				View view = View.inflate(mActivity, R.layout.view_home_serve_group_grid, null);
				MeasuredGridView gv = (MeasuredGridView) view.findViewById(R.id.gv_home_serve_group_grid);
				AdapterGridServe adapter = new AdapterGridServe(mActivity, mQueue, group);
				gv.setAdapter(adapter);
				layTop.addView(view);
				view.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
				break;

			case "AdvertListMODULE":
				view = View.inflate(mActivity, R.layout.view_home_serve_group_grid_image, null);
				gv = (MeasuredGridView) view.findViewById(R.id.gv_home_serve_group_grid_image);
				AdapterGridServeImage imageAdapter = new AdapterGridServeImage(mActivity, mQueue, group);
				gv.setAdapter(imageAdapter);
				layTop.addView(view);
				view.setOnTouchListener(mOnTouchWithoutSwipeRefreshLayout);
				break;

			// These module types are accepted but produce no view.
			case "ListViewMODULE":
			case "AdvertMODULE":
				break;
			}
		}

		// The header is added only once; later calls only rebuild its contents.
		if (lvNearby.getHeaderViewsCount() == 0)
			lvNearby.addHeaderView(mTopView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows shift list positions: with the header present, tapping position 1 opens item
		// 0, and the bounds check skips both the header and the footer.
		position -= lvNearby.getHeaderViewsCount();
		if (position >= 0 && position < mAdapter.getCount()) {
			ItemListNearby item = mAdapter.getItem(position);
			ActivityNearbyDetail.redirectToActivity(mActivity, item.merchantId);
		}
	}

	@Override
	public void onRefresh() {
		// Starts the clock that sendHandlerMSGWithDelay measures against.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	// keeps the refresh indicator visible for at least the minimum loading time
	private void sendHandlerMSGWithDelay(int msg) {
		// If the refresh began 400 ms ago the message is delayed by 1100 ms; after more than 1500
		// ms it is sent at once.
		int mDefaultLoadTime = 1500;
		if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime)
			mHandler.sendEmptyMessage(msg);
		else
			mHandler.sendEmptyMessageDelayed(msg,
					mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
	}

	/**
	 * bindData reads garden_id again, so both caches and both requests switch to the new garden's
	 * keys.
	 */
	public void changedGarden() {
		bindData();
	}

	@Override
	public void onLoadMore() {
		getMoreDataFromService();
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		getMoreDataFromService();
	}

}
