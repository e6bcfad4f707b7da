/*
 * Shows the user's coin records under a header with the coin balance and a row of menu buttons. On
 * create, it first shows the balance stored in SPUtils and the last server response cached in the
 * database for this user. Each resume and each pull-to-refresh then fetches the first page, and
 * footer load-more fetches the next page. Network callbacks parse the response into the shared
 * fields mItems, mMenus and mCoinAmount, then post a message to mHandler, which updates the list,
 * header and refresh indicators. Successful responses are written back to the per-user cache.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.adapter.AdapterListCoinRecord;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemCoinRecord;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 金币记录列表页面
 * 
 */
public class ActivityCoinRecord extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
View.OnClickListener, FooterListView.OnLoadMoreListener, AbsListView.OnScrollListener{
	
	private TextView tvAmount;
	private View layBack,layTitleBg;
	private LinearLayout layMenu;
	private Activity mActivity;
	private FooterListView lvRecords;
	private SwipeRefreshLayout swipeRecords;
	private AdapterListCoinRecord mAdapter;
	/**
	 * Holds only the most recently parsed page, not the whole list; the adapter receives it either
	 * as a replacement or as an appended page.
	 */
	private List<ItemCoinRecord> mItems;
	/**
	 * Starts empty, so the menu row stays hidden until a response contains "button"; a response
	 * without that key keeps the previous menus.
	 */
	private List<ItemServe> mMenus;
	/**
	 * Set only in onRefresh, so until a pull-to-refresh it is zero and sendHandlerMSGWithDelay
	 * never delays.
	 */
	private long mRefreshStartTime;
	private int mCoinAmount;
	
	private RequestQueue mQueue;
	
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	private final int MSG_LOAD_MORE_DATA_SUCCESS = 23;
	private final int MSG_LOAD_MORE_DATA_FAIL = 24;
	private final int MSG_NETWORK_BREAK = 500;
	private final String DB_CACHE_KEY = "db_cache_coin_record";
	/**
	 * Sent as the request "count" and also halved (15) as the threshold that decides whether more
	 * pages exist.
	 */
	private int mDefaultLoadNumber = 30;
	private View.OnClickListener mOnMenuItemClickListener;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
	 */
	public static void redirectToActivity(Context context){
		Intent intent = new Intent(context,ActivityCoinRecord.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_record);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate as well, so the first page is refetched every time the screen comes
		// back to the foreground.
		getDataFromService(false);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable(){
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterListCoinRecord(mActivity);
		mOnMenuItemClickListener = new OnMenuItemClickListener();
		mMenus = new ArrayList<ItemServe>();
	}
	
	private void initView(){
		layBack = findViewById(R.id.lay_title_back);
		layTitleBg = findViewById(R.id.lay_title_bg);
		swipeRecords = (SwipeRefreshLayout) findViewById(R.id.swipe_coin_record);	
		swipeRecords.setColorSchemeResources(R.color.base_blue);
		lvRecords = (FooterListView) findViewById(R.id.lv_coin_record);
		lvRecords.initVariable(mDefaultLoadNumber, 3, this, swipeRecords);
		View layHeader = View.inflate(mActivity, R.layout.view_coin_record_header, null);
		tvAmount = (TextView) layHeader.findViewById(R.id.tv_coin_record_header_amount);
		layMenu = (LinearLayout) layHeader.findViewById(R.id.lay_coin_record_header_menu);
		// The header is list position 0, which onScroll relies on to fade the title bar.
		lvRecords.addHeaderView(layHeader);
		lvRecords.setAdapter(mAdapter);
	}
	
	private void initListener(){
		layBack.setOnClickListener(this);
		swipeRecords.setOnRefreshListener(this);
		lvRecords.setOnScrollListener(this);
	}

	private void bindData() {
		// Shows the last stored balance, or 0 if none was ever stored, before any cache or network
		// data arrives.
		tvAmount.setText(String.format("%d", SPUtils.getInstance().getInt("user_coin", 0)));
		getDataFromCache();
	}

	private void getDataFromCache() {
		// The key ends with the user id, so user 42 reads "db_cache_coin_record42" and users never
		// share cached records.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), new DBHelper.GetDbData() {
			@Override
			public void getData(String data) {
				if (data != null && !data.isEmpty()) {
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(data);
						// Expects data.coinRecords.list, an optional data.button array and
						// data.coinAmount; any missing key throws and is only printed, leaving the
						// screen unchanged.
						mItems = ItemCoinRecord.parserList(base.data.getJSONObject("coinRecords").getJSONArray("list"));
						if(base.data.has("button")){
							mMenus = ItemServe.parserServeList(base.data.getJSONArray("button"));
						}
						mCoinAmount = base.data.getInt("coinAmount");
						refreshData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void refreshData(){
		if(mMenus.size() == 0){
			layMenu.setVisibility(View.GONE);
		}else{
			layMenu.setVisibility(View.VISIBLE);
			// Clears old buttons first so repeated refreshes do not stack duplicates.
			layMenu.removeAllViews();
			for(int i=0;i<mMenus.size();i++) {
				ItemServe item = mMenus.get(i);
				View view = View.inflate(mActivity, R.layout.item_coin_record_menu, null);
				ImageView iv = (ImageView) view.findViewById(R.id.iv_item_coin_record_menu);
				TextView tv = (TextView) view.findViewById(R.id.tv_item_coin_record_menu);
				tv.setText(item.name);
				ImageUtils.loadImage(mActivity, item.logo, iv, R.drawable.default_pic, true, null);
				// The tag is the index into mMenus that OnMenuItemClickListener uses to pick the
				// tapped entry.
				view.setTag(i);
				view.setOnClickListener(mOnMenuItemClickListener);
				layMenu.addView(view);
				// Params are read after addView because addView supplies LinearLayout params;
				// weight 1 splits the row equally among the buttons.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
				lp.weight = 1;
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
		}
		SPUtils.getInstance().putInt("user_coin", mCoinAmount);
		tvAmount.setText(String.format("%d", mCoinAmount));
		mAdapter.notifyDataSetChanged(mItems);
	}
	
	private void getDataFromService(boolean isLoadMore) {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// With 30 records in the adapter, load-more sends start=30 and count=30.
		if (!isLoadMore) {
			params.put("start", "0");
		} else {
			params.put("start", "" + mAdapter.getCount());
		}
		params.put("count", "" + mDefaultLoadNumber);
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-gold-record", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
					// Only cn 0 counts as success; any other value falls through to the failure
					// message below.
					if (base.cn == 0) {
						mItems = ItemCoinRecord.parserList(base.data.getJSONObject("coinRecords").getJSONArray("list"));
						
						// Menus are replaced only on first-page loads; later pages update just the
						// records and balance.
						if (!isLoadMore) {
							if(base.data.has("button")){
								mMenus = ItemServe.parserServeList(base.data.getJSONArray("button"));
							}
							mCoinAmount = base.data.getInt("coinAmount");
							SPUtils.getInstance().putInt("user_coin", mCoinAmount);
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
						} else {
							mCoinAmount = base.data.getInt("coinAmount");
							SPUtils.getInstance().putInt("user_coin", mCoinAmount);
							sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_SUCCESS);
						}
						SPUtils.getInstance().putInt("user_coin", base.data.getInt("coinAmount"));
						// The raw response is cached whether it is a first or later page, and
						// getDataFromCache parses whichever was saved last.
						DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + SPUtils.getInstance().getInt("user_id", 0), response);
						// Returning here skips the failure dispatch below.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a non-zero cn or on a parse exception.
				if (!isLoadMore) {
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (!isLoadMore) {
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_LOAD_MORE_DATA_FAIL);
				}
			}
		});
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
		// The title background stays clear while the header is near the top and turns opaque once
		// the header has scrolled 132dp up. For example, a header top at -140dp gives alpha 1.
		// Rows 1 to 4 force it opaque, and from 5 on it is left as it is.
		float alpha = 0.0f;
		if(firstVisibleItem == 0){
			View firstView = view.getChildAt(firstVisibleItem);
			if(firstView != null && -firstView.getTop() >= ScreenUtils.dip2px(mActivity, 132)){
				alpha = 1;
			}
			layTitleBg.setAlpha(alpha);
		}else if(firstVisibleItem < 5){
			layTitleBg.setAlpha(1);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == layBack){
			finish();
		}
	}

	@Override
	public void onRefresh() {
		// Marks the start so that the refresh result is shown no sooner than 1.5 s after the pull.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}
	@Override
	public void onLoadMore() {
		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			// Without a network, this shows a toast and stops any refresh spinner instead of
			// loading.
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
		} else {
			lvRecords.startLoadingMore();
		}
	}
	
	/**
	 * A response 400 ms after the refresh start is delayed 1100 ms, and one after 2000 ms is sent
	 * at once.
	 */
	private void sendHandlerMSGWithDelay(int msg) {
		int defaultLoadTime = 1500;
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime- (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
	
	/*更新数据*/
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// --------- 首次加载 ----------
			case MSG_LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				// A full page of 30 sets hasMore to true, while a page of 10 sets it to false.
				lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
				// Also rebuilds the menus, stores and shows the balance, and passes the same items
				// to the adapter again.
				refreshData();
				swipeRecords.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipeRecords.setRefreshing(false);
				break;
			case MSG_LOAD_MORE_DATA_SUCCESS:
				// Appends the new page after the records already shown.
				mAdapter.notifyDataSetChangedLoadMore(mItems);
				lvRecords.setHasMore(mItems.size() > mDefaultLoadNumber / 2);
				// Shows the balance the success callback stored in SPUtils.
				tvAmount.setText(String.format("%d", SPUtils.getInstance().getInt("user_coin", 0)));
				break;
			case MSG_LOAD_MORE_DATA_FAIL:
				lvRecords.setLoadError();
				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeRecords.setRefreshing(false);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	class OnMenuItemClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The tag is the index set in refreshData.
			int position = (Integer) v.getTag();
			YLHServeManager.openActivity(mActivity, mQueue, mMenus.get(position));
		}
	}
}
