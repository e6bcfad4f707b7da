/*
 * Lets the user pick a province, then a city, then an area from lists fetched over HTTP, with one
 * activity class serving all three levels. Each level is started for a result. Picking an item at
 * the province or city level starts the next level with the chosen id, and picking an area returns
 * it and finishes. As the result travels back up, the city instance and then the province instance
 * add their own choice to the same Intent before finishing, so the first caller receives all
 * three. Fetched lists reach the adapter through mHandler, which also stops the refresh spinner.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterMallAddressChoose;
import com.drasavia.yunlehui.mall.entity.ItemAddressArea;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMallAddressChoose extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	// 区 市 省
	enum Type {
		/**
		 * Set by the redirect method that launched the screen; initVariable uses it to pick the
		 * endpoint and request parameter, and onItemClick uses it to decide what a tap does.
		 */
		Province, City, Area
	}

	// params
	public static final String INTENT_PROVINCE = "intent_province";
	/**
	 * Result extra keys read by callers. INTENT_AREA is set by the area level, and INTENT_CITY and
	 * INTENT_PROVINCE are added by the higher levels in onActivityResult.
	 */
	public static final String INTENT_CITY = "intent_city";
	public static final String INTENT_AREA = "intent_area";
	private static final String INTENT_TYPE = "intent_type";
	private static final String INTENT_ID = "intent_id";

	// consts
	private static final int MSG_GET_DATA_SUCCESS = 1001;
	private static final int MSG_GET_DATA_FAIL = 1002;
	/**
	 * Request code each level uses when it starts the next level of itself; onActivityResult only
	 * passes results up for this code.
	 */
	private final int REQUEST_CODE = 1093;

	// variables
	private Type mType;
	private int mId;
	private String mUrl;
	private String mParamName;
	private Activity mActivity;
	private ItemAddressArea mItemProvince;
	private ItemAddressArea mItemCity;
	private ItemAddressArea mItemArea;
	private List<ItemAddressArea> mItems;
	private AdapterMallAddressChoose mAdapter;
	private long mRefreshStartTime;
	/**
	 * Minimum time in milliseconds between a pull-to-refresh and showing its outcome; see
	 * sendHandlerMSGWithDelay.
	 */
	private int mDefaultLoadTime = 1500;
	private RequestQueue mQueue;

	// views
	private View layBack;
	private ListView lvAddressChoose;
	private SwipeRefreshLayout swipeAddressChoose;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				swipeAddressChoose.setRefreshing(false);
				break;
			case MSG_GET_DATA_FAIL:
				ToastUtils.show("加载失败，请稍后重试");
				swipeAddressChoose.setRefreshing(false);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Entry point for the whole chain; the caller gets the province, city and area extras back
	 * under the given request code.
	 */
	public static void redirectToActivityProvince(Activity activity,
			int requestCode) {
		Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
		intent.putExtra(INTENT_TYPE, Type.Province);
		activity.startActivityForResult(intent, requestCode);

	}

	public static void redirectToActivityCity(Activity activity,
			int provinceId, int requestCode) {
		Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
		intent.putExtra(INTENT_TYPE, Type.City);
		intent.putExtra(INTENT_ID, provinceId);
		intent.putExtra(INTENT_ID, provinceId);
		activity.startActivityForResult(intent, requestCode);

	}

	public static void redirectToActivityArea(Activity activity, int cityId,
			int requestCode) {
		Intent intent = new Intent(activity, ActivityMallAddressChoose.class);
		intent.putExtra(INTENT_TYPE, Type.Area);
		intent.putExtra(INTENT_ID, cityId);
		activity.startActivityForResult(intent, requestCode);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the next level is forwarded; a cancelled child leaves this
		// level open so the user can pick again. The area level starts nothing, so it has no
		// result to handle here.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			if (mType == Type.Province) {
				// Adds this level's choice to the child's result Intent rather than a new one, so
				// the extras put there by lower levels are kept.
				data.putExtra(INTENT_PROVINCE, mItemProvince);
				setResult(RESULT_OK, data);
				finish();
			}
			if (mType == Type.City) {
				data.putExtra(INTENT_CITY, mItemCity);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_address_choose);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	// methods
	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterMallAddressChoose(mActivity);
		mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
		mId = getIntent().getIntExtra(INTENT_ID, 0);

		if (mType == Type.Province) {
			mUrl = Constants.URL_ROOT + "/app/shop/address/getProviceList";
			mParamName = "whatever";
		} else if (mType == Type.City) {
			mUrl = Constants.URL_ROOT + "/app/shop/address/getCityList";
			mParamName = "proviceId";
		} else if (mType == Type.Area) {
			mUrl = Constants.URL_ROOT + "/app/shop/address/getCountyList";
			mParamName = "cityId";
		}

	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipeAddressChoose = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_address_choose);
		swipeAddressChoose.setColorSchemeResources(R.color.mall_base_red);
		lvAddressChoose = (ListView) findViewById(R.id.lv_mall_address_choose);
		lvAddressChoose.setAdapter(mAdapter);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		swipeAddressChoose.setOnRefreshListener(this);
		lvAddressChoose.setOnItemClickListener(this);
		lvAddressChoose.setOnScrollListener(this);
	}

	private void bindData() {
		getDataFromService();
	}

	private void getDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// The parent id is sent as a string, e.g. province id 12 becomes "12"; at the province
		// level mId keeps its default of 0.
		params.put(mParamName, "" + mId);

		VolleyUtils.post(mQueue, mUrl, params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							// A cn of 0 means success; any other value, or a JSONException, falls
							// through to the failure message.
							if (base.cn == 0) {
								mItems = ItemAddressArea.parserList(base.data);
								sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError error) {
						sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mType == Type.Province) {
			// Kept so onActivityResult can add it to the result when the city level returns.
			mItemProvince = mAdapter.getItem(position);
			redirectToActivityCity(mActivity, mItemProvince.id, REQUEST_CODE);
		} else if (mType == Type.City) {
			mItemCity = mAdapter.getItem(position);
			redirectToActivityArea(mActivity, mItemCity.id, REQUEST_CODE);
		} else if (mType == Type.Area) {
			mItemArea = mAdapter.getItem(position);

			// The area level starts a fresh result Intent holding only the area; the higher levels
			// add their items on the way back.
			Intent intent = new Intent();
			intent.putExtra(INTENT_AREA, mItemArea);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}
	}

	@Override
	public void onRefresh() {
		// Records the start time so sendHandlerMSGWithDelay can keep the spinner visible for at
		// least mDefaultLoadTime.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		View firstView = view.getChildAt(firstVisibleItem);
		// Pull-to-refresh is enabled only when the list is at its very top, so a downward swipe
		// anywhere else scrolls the list instead of refreshing it.
		if (firstVisibleItem == 0
				&& (firstView == null || firstView.getTop() == 0)) {
			swipeAddressChoose.setEnabled(true);
		} else {
			swipeAddressChoose.setEnabled(false);
		}
	}

	private void sendHandlerMSGWithDelay(int msg) {
		// Holds delivery until mDefaultLoadTime has passed since mRefreshStartTime: a response 400
		// ms after a refresh is posted after a further 1100 ms. On the first load
		// mRefreshStartTime is still 0, so the elapsed time is large and the message is sent at
		// once.
		if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime
					- (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

}
