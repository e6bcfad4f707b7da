/*
 * Shows the current user's member cards in one of two modes chosen by a boolean argument. In the
 * enabled mode the list carries an activate-card footer; in the other mode an empty page replaces
 * an empty list. onCreateView builds the views and first shows the response cached for this user
 * and mode. onResume and pull-to-refresh then post to the server, and each successful response
 * replaces mItems and overwrites the cache. Results reach the views only through mHandler, which
 * sendHandlerMSGWithDelay holds back until 1500 ms after the last pull began.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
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
import com.drasavia.yunlehui.activity.ActivityCardActivate;
import com.drasavia.yunlehui.activity.ActivityCardDetail;
import com.drasavia.yunlehui.activity.ActivityCardList;
import com.drasavia.yunlehui.adapter.AdapterCardList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemCard;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.SwipeFreeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentCardList extends Fragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	/**
	 * Bundle key written by getFragment and read back in initVariable.
	 */
	private static final String ARGS_ENABLE_LIST = "args_enable_list";

	private View mView;

	private ActivityCardList mActivity;
	private RequestQueue mQueue;

	private SwipeRefreshLayout swipeCard;
	private SwipeFreeListView lvCard;
	private EmptyPage layEmpty;
	private View layActivateCard;
	private AdapterCardList mAdapter;

	private List<ItemCard> mItems;
	private boolean mIsEnableList;

	/**
	 * Time of the last pull-to-refresh. It is zero until the first pull, so cache and resume loads
	 * pass the 1500 ms check at once and are sent immediately.
	 */
	private long mRefreshStartTime;

	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;

	/**
	 * Prefix of the cache key; the full key appends the current user id, "&" and the mode flag, so
	 * each user and mode has a separate entry.
	 */
	private final String DB_CACHE_CARD_LIST = "db_cache_card_list411";
	/**
	 * Both messages change views, so updates go through this Handler and are never applied inside
	 * the network or cache callbacks themselves.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				// mItems is replaced before the message is sent, so the adapter receives the
				// latest parsed list.
				mAdapter.notifyDataSetChanged(mItems);
				swipeCard.setRefreshing(false);
				checkStatus(true);
				break;
			case MSG_GET_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeCard.setRefreshing(false);
				checkStatus(false);
				break;
			}
		};
	};

	/**
	 * The mode travels in the arguments Bundle, which Android restores when it re-creates the
	 * fragment.
	 */
	public static FragmentCardList getFragment(boolean isEnableList) {
		FragmentCardList fragment = new FragmentCardList();
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARGS_ENABLE_LIST, isEnableList);
		fragment.setArguments(bundle);
		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_card_list, null);

		// The order matters. initVariable sets mActivity and mIsEnableList, which initView needs
		// to decide on the footer, and initListener needs that footer to exist.
		initVariable();
		initView();
		initListener();

		bindData();

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is fetched again every time the fragment resumes, including on return from the
		// detail or activation screens.
		getDataFromService();
	}

	private void initVariable() {
		// The host must be ActivityCardList; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (ActivityCardList) getActivity();
		mQueue = mActivity.getRequestQueue();
		mAdapter = new AdapterCardList(mActivity);
		mItems = new ArrayList<ItemCard>();
		mIsEnableList = getArguments().getBoolean(ARGS_ENABLE_LIST);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		swipeCard = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_card_list);
		swipeCard.setColorSchemeResources(R.color.base_blue);
		lvCard = (SwipeFreeListView) mView.findViewById(R.id.lv_card_list);
		lvCard.setSwipeRefreshLayout(swipeCard);
		layEmpty = (EmptyPage) mView.findViewById(R.id.lay_empty);

		// The footer exists only in enabled mode, and layActivateCard stays null otherwise;
		// initListener guards on the same flag.
		if (mIsEnableList) {
			layActivateCard = LayoutInflater.from(mActivity).inflate(R.layout.footer_card_list_activate, null);
			lvCard.addFooterView(layActivateCard);
		}
	}

	private void initListener() {
		swipeCard.setOnRefreshListener(this);

		lvCard.setOnItemClickListener(this);
		if (mIsEnableList) {
			layActivateCard.setOnClickListener(this);
		}
	}

	private void bindData() {
		lvCard.setAdapter(mAdapter);

		getDataFromCache();
	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_CARD_LIST + SPUtils.getInstance().getCurrentUserId() + "&" + mIsEnableList, new DBHelper.GetDbData() {
			@Override
			public void getData(String data) {
				// Cached data is shown only when it is non-empty and its cn is 0; parse errors are
				// logged and the screen waits for the server.
				if (data != null && !data.isEmpty()) {
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
						if (base.cn == 0) {
							mItems = ItemCard.parserList(base.data);
							sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void getDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Status 0 asks for the enabled cards and 1 for the other list.
		params.put("status", "" + (mIsEnableList ? 0 : 1));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/get-card-list", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					if (base.cn == 0) {
						mItems = ItemCard.parserList(base.data);
						sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
						// The raw response is cached only after it parses with cn 0, so
						// getDataFromCache can reuse the same parsing.
						DBCacheUtils.getInstance().saveData(DB_CACHE_CARD_LIST + SPUtils.getInstance().getCurrentUserId() + "&" + mIsEnableList, response);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when cn is not 0 or parsing threw.
				sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
			}
		});
	}

	private void checkStatus(boolean isSuccess) {
		if (isSuccess) {
			// The empty page appears only in non-enabled mode; in enabled mode the list stays
			// visible, so the activate footer remains reachable.
			if (mItems.size() == 0 && !mIsEnableList) {
				lvCard.setVisibility(View.GONE);
				layEmpty.setVisibility(View.VISIBLE);
			} else {
				lvCard.setVisibility(View.VISIBLE);
				layEmpty.setVisibility(View.GONE);
			}
		} else {
			if (mItems.size() == 0 && !mIsEnableList) {
				lvCard.setVisibility(View.GONE);
				layEmpty.setVisibility(View.VISIBLE);
			} else {
				ToastUtils.show(R.string.toast_network_error);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtract header views to get an adapter index. For example, with 3 cards the footer sits
		// at index 3, and 3 < 3 fails, so footer taps are left to onClick.
		int i = position - lvCard.getHeaderViewsCount();
		if (i < mAdapter.getCount()) {
			ItemCard item = mAdapter.getItem(i);
			ActivityCardDetail.redirectToActivity(mActivity, item.id, mIsEnableList);
		}
	}

	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	/**
	 * For example, a response 400 ms after a pull is delayed 1100 ms, while one arriving after
	 * 2000 ms is sent at once.
	 */
	private void sendHandlerMSGWithDelay(int msg) {
		int defaultLoadTime = 1500;
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layActivateCard) {
			ActivityCardActivate.redirectToActivity(mActivity);
		}
	}
}
