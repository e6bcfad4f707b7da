/*
 * Shows one tab of elevator service records as a pull-to-refresh, paged list, with the tab chosen
 * by the position argument. When the view is created, the list is first filled from a database
 * cache keyed by user and tab. Each resume, pull-down or footer load-more then posts a request to
 * the server. The response callbacks replace mItems and post a message to mHandler, which updates
 * the adapter, footer and empty page on the handler's thread. Every result message is held back
 * until at least 1.5 seconds have passed since mRefreshStartTime. Tapping a row opens its detail
 * screen, and a row's button either opens the finish screen or posts a status change and reloads.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceDetail;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceFinish;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceList;
import com.drasavia.yunlehui.adapter.AdapterElevatorServiceList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemElevatorService;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentElevatorService extends Fragment implements FooterListView.OnLoadMoreListener,
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		AdapterElevatorServiceList.OnItemButtonClickListener {

	/**
	 * Result codes for mHandler: the first two answer a reload from offset 0, the last two answer
	 * a load-more page.
	 */
	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;
	private static final int MSG_GET_MORE_DATA_SUCCESS = 1003;
	private static final int MSG_GET_MORE_DATA_FAIL = 1004;

	private static final String ARGS_POSITION = "args_type";

	/**
	 * Prefix of the cache key; the current user id, "&" and mPosition are appended, so user 42 on
	 * tab 1 reads and writes "db_cache_elevator_service_list42&1" and tabs never share a cache
	 * entry.
	 */
	private final String DB_CACHE_ELEVATOR_SERVICE_LIST = "db_cache_elevator_service_list";

	private View mView;

	private EmptyPage layEmpty;
	private SwipeRefreshLayout swipeElevator;
	private FooterListView lvElevator;

	private ActivityElevatorServiceList mActivity;
	/**
	 * Stays 0 until the first pull-down or footer click, so messages sent before that go out at
	 * once, because the elapsed time is then far above 1500 ms.
	 */
	private long mRefreshStartTime;
	private RequestQueue mQueue;
	private Dialog dialogWait;

	private AdapterElevatorServiceList mAdapter;
	private List<ItemElevatorService> mItems;
	private int mPosition;
	/**
	 * Page size, sent as "limit" and given to the footer list; half of it is also the threshold
	 * for ending paging.
	 */
	private int mDefaultLoadCount = 20;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				swipeElevator.setRefreshing(false);
				checkStatus(true);
				break;

			case MSG_GET_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeElevator.setRefreshing(false);
				checkStatus(false);
				break;

			case MSG_GET_MORE_DATA_SUCCESS:
				swipeElevator.setRefreshing(false);
				// Paging stops when the page just received holds at most half the page size: with
				// 20, a page of 10 rows ends it and a page of 11 keeps the footer active.
				lvElevator.setHasMore(mItems.size() <= mDefaultLoadCount / 2 ? false
						: true);
				mAdapter.notifyDataSetChangedLoadMore(mItems);
				break;

			case MSG_GET_MORE_DATA_FAIL:
				swipeElevator.setRefreshing(false);
				lvElevator.setLoadError();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * The position goes into the arguments and is read back in initVariable, so it is restored
	 * when the system recreates the fragment.
	 */
	public static FragmentElevatorService getFragment(int position) {

		FragmentElevatorService fragment = new FragmentElevatorService();

		Bundle args = new Bundle();
		args.putInt(ARGS_POSITION, position);

		fragment.setArguments(args);

		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_elevator_service, null);

		// The order matters: initView needs mActivity and mPosition, and bindData needs the
		// adapter and the list view set up.
		initVariable();

		initView();

		initListener();

		bindData();

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 获取最新的数据
		getDataFromService(false);
	}

	private void initVariable() {

		// The host must be ActivityElevatorServiceList, or this cast throws; the request queue is
		// shared with it.
		mActivity = (ActivityElevatorServiceList) getActivity();
		mQueue = mActivity.getRequestQueue();

		mAdapter = new AdapterElevatorServiceList(mActivity, this);
		mItems = new ArrayList<ItemElevatorService>();

		mPosition = getArguments().getInt(ARGS_POSITION, 0);
	}

	private void initView() {

		swipeElevator = (SwipeRefreshLayout) mView
				.findViewById(R.id.swipe_elevator_service);
		swipeElevator.setColorSchemeResources(R.color.base_blue);

		lvElevator = (FooterListView) mView
				.findViewById(R.id.lv_elevator_service);
		lvElevator.initVariable(mDefaultLoadCount, 3, this, swipeElevator);
		lvElevator.setTag(mPosition);

		layEmpty = (EmptyPage) mView.findViewById(R.id.lay_empty);

		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {

		swipeElevator.setOnRefreshListener(this);

		lvElevator.setOnItemClickListener(this);
	}

	private void bindData() {

		lvElevator.setAdapter(mAdapter);

		getDataFromCache();
	}

	/**
	 * 首先获取缓存数据
	 */
	private void getDataFromCache() {

		// The cached response is used only if it is non-empty and its cn is 0; on a parse error
		// the list stays as it is.
		DBCacheUtils.getInstance().getData(
				DB_CACHE_ELEVATOR_SERVICE_LIST
						+ SPUtils.getInstance().getCurrentUserId() + "&"
						+ mPosition, new DBHelper.GetDbData() {

					@Override
					public void getData(String response) {

						if (response != null && !response.isEmpty()) {

							try {

								ItemResponseBase responseBase = ItemResponseBase
										.parserBaseResponse(response);

								if (responseBase.cn == 0) {
									mItems = ItemElevatorService
											.parserList(responseBase.data);
									sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
								}

							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 然后获取最新的数据
	 */
	public void getDataFromService(final boolean isLoad) {

		HashMap<String, String> pa = VolleyUtils.getBaseHttpParams();
		// The server's type is one higher than the tab position, so tab 0 sends "1".
		pa.put("type", String.valueOf(mPosition + 1));
		// Load-more starts at the current row count, so 20 rows shown gives start 20; a reload
		// always starts at 0.
		pa.put("start", String.valueOf(isLoad ? mAdapter.getCount() : 0));
		pa.put("limit", String.valueOf(mDefaultLoadCount));

		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/user/Elevator/getRecordList", pa,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {

						try {

							ItemResponseBase responseBase = ItemResponseBase
									.parserBaseResponse(response);

							if (responseBase.cn == 0) {

								mItems = ItemElevatorService
										.parserList(responseBase.data);

								sendHandlerMSGWithDelay(isLoad ? MSG_GET_MORE_DATA_SUCCESS
										: MSG_GET_DATA_SUCCESS);

								// Only first-page responses are cached, so the cache holds what a
								// reload would show.
								if (!isLoad) {

									DBCacheUtils
											.getInstance()
											.saveData(
													DB_CACHE_ELEVATOR_SERVICE_LIST
															+ SPUtils
																	.getInstance()
																	.getCurrentUserId()
															+ "&" + mPosition,
													response);
								}

							} else {

								// A non-zero cn is handled like a network failure.
								sendHandlerMSGWithDelay(isLoad ? MSG_GET_MORE_DATA_FAIL
										: MSG_GET_DATA_FAIL);
							}

						} catch (Exception e) {

							e.printStackTrace();

							sendHandlerMSGWithDelay(isLoad ? MSG_GET_MORE_DATA_FAIL
									: MSG_GET_DATA_FAIL);
						}
					}

					@Override
					public void onError(VolleyError error) {

						sendHandlerMSGWithDelay(isLoad ? MSG_GET_MORE_DATA_FAIL
								: MSG_GET_DATA_FAIL);
					}
				});
	}

	/**
	 * After a failure, rows already shown stay and only a toast is added; the empty page appears
	 * only when there are no items.
	 */
	private void checkStatus(boolean isSuccess) {

		if (isSuccess) {

			if (mItems.size() == 0) {

				lvElevator.setVisibility(View.GONE);
				layEmpty.setVisibility(View.VISIBLE);

			} else {

				lvElevator.setVisibility(View.VISIBLE);
				layEmpty.setVisibility(View.GONE);
			}

		} else {

			if (mItems.size() == 0) {

				lvElevator.setVisibility(View.GONE);
				layEmpty.setVisibility(View.VISIBLE);

			} else {

				ToastUtils.show(R.string.toast_mall_network_error);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// List positions count header views, so they are subtracted to get the adapter index.
		position -= lvElevator.getHeaderViewsCount();

		ItemElevatorService item = mAdapter.getItem(position);
		ActivityElevatorServiceDetail.redirectToActivity(mActivity, item);
	}

	@Override
	public void onRefresh() {

		// Marks the start, so the refresh result is shown no sooner than 1.5 seconds later.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}

	@Override
	public void onLoadMore() {

		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus footerStatus) {

		// A footer tap restarts load-more and resets the start time, so its result gets the same
		// minimum delay.
		mRefreshStartTime = System.currentTimeMillis();
		lvElevator.startLoadingMore();
	}

	@Override
	public void onButtonClick(ItemElevatorService item) {

		handleItemButtonClick(item);
	}

	/**
	 * 点击ListView的Item中的Button
	 */
	private void handleItemButtonClick(final ItemElevatorService item) {

		// 如果状态为已完成, 则跳转到结果评价界面
		if (item.status == 3) {

			ActivityElevatorServiceFinish.redirectToActivity(mActivity, item.id);

		} else {

			// The wait dialog is dismissed in both the success and the error callback.
			dialogWait.show();

			// 其余状态需要更新状态
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("id", String.valueOf(item.id));
			// The item's current status is sent as it stands; the code here does not compute a
			// next status.
			params.put("status", String.valueOf(item.status));

			VolleyUtils
					.post(mQueue, Constants.URL_ROOT
							+ "/app/user/Elevator/changeRecordStatus", params,
							new VolleyUtils.OnResponseListener() {

								@Override
								public void onSuccess(String response) {

									dialogWait.dismiss();

									try {

										ItemResponseBase responseBase = ItemResponseBase
												.parserBaseResponse(response);

										if (responseBase.cn == 0) {

											// On success, both the host activity and this tab
											// reload from the start; the server's message is shown
											// whatever cn is.
											mActivity.refreshData();
											getDataFromService(false);
										}

										ToastUtils.show(responseBase.message);

									} catch (JSONException e) {

										ToastUtils
												.show(R.string.toast_network_error);
										e.printStackTrace();
									}
								}

								@Override
								public void onError(VolleyError error) {

									dialogWait.dismiss();
									ToastUtils.show(R.string.toast_network_error);
								}
							});
		}
	}

	/**
	 * The wait is 1500 ms minus the time since mRefreshStartTime: a response 400 ms after a
	 * refresh is posted 1100 ms later, and one after 2000 ms is posted at once.
	 */
	private void sendHandlerMSGWithDelay(int what) {

		final int defaultLoadTime = 1500;

		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {

			mHandler.sendEmptyMessage(what);

		} else {

			mHandler.sendEmptyMessageDelayed(what, defaultLoadTime
					- (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
