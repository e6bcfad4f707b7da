/*
 * Displays one elevator service record: a header with its garden, type, name, remark, commit time
 * and a status button, above a list of the record's logs. A record passed in the launching intent
 * fills the header at once. The record is always fetched again by id in onResume and on swipe
 * refresh, and the reply replaces mItem before the handler redraws the header and the logs.
 * Tapping the status button opens the finish screen when the status is 3; otherwise it posts the
 * current status and reloads on success.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterElevatorServiceLogList;
import com.drasavia.yunlehui.entity.ItemElevatorService;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityElevatorServiceDetail extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener {

	/**
	 * Optional extra carrying the whole record, read back with getSerializableExtra.
	 */
	private final static String INTENT_ITEM = "intent_item";
	/**
	 * Record id extra; a missing value reads as 0 and is sent as 0.
	 */
	private final static String INTENT_ID = "intent_id";

	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	/**
	 * Sent at once, with no request made, when no connection is detected.
	 */
	private final int MSG_NETWORK_BREAK = 500;

	private int mId;
	/**
	 * Stays 0 until a swipe refresh, so loads started from onResume are delivered immediately
	 * unless a swipe happened within the last 1500 ms.
	 */
	private long mRefreshStartTime;
	private Dialog dialogWait;

	private RequestQueue mQueue;
	private AdapterElevatorServiceLogList mAdapter;
	private Activity mActivity;
	/**
	 * Null when the screen is opened by id, until the first successful fetch;
	 * changeStatusToService returns early while it is null.
	 */
	private ItemElevatorService mItem;

	private View layBack;
	private SwipeRefreshLayout swipeLog;
	private ListView lvLog;

	private View layHeader;
	// 头部
	private ImageView ivGarden;
	private TextView tvGarden;
	private ImageView ivType;
	private TextView tvType;
	private TextView tvName;
	private TextView tvRemark;
	private TextView tvCommitTime;
	private View layStatus;
	private TextView tvStatus;

	public static void redirectToActivity(Context context, int id) {
		Intent intent = new Intent(context, ActivityElevatorServiceDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ID, id);
		context.startActivity(intent);
	}

	/**
	 * Puts both the full item and its id, so the header can draw before the fetch while the fetch
	 * still knows which record to load.
	 */
	public static void redirectToActivity(Context context, ItemElevatorService item) {
		Intent intent = new Intent(context, ActivityElevatorServiceDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ITEM, item);
		intent.putExtra(INTENT_ID, item.id);
		context.startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOAD_DATA_SUCCESS:
					// refreshHeader runs before the logs go to the adapter; it needs mItem, which
					// the successful fetch has just set.
					refreshHeader();
					mAdapter.notifyDataSetChanged(mItem.logs);
					swipeLog.setRefreshing(false);
					break;
				case MSG_LOAD_DATA_FAIL:
					ToastUtils.show(R.string.toast_network_error);
					swipeLog.setRefreshing(false);
					break;
				case MSG_NETWORK_BREAK:
					ToastUtils.show(R.string.toast_network_break);
					swipeLog.setRefreshing(false);
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elevator_service_detail);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start as well as on return from another screen, such as the finish screen,
		// so the record is reloaded each time the screen comes forward.
		getDataFromService();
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
		mQueue = Volley.newRequestQueue(mActivity);

		mAdapter = new AdapterElevatorServiceLogList(mActivity);

		mId = getIntent().getIntExtra(INTENT_ID, 0);
		if (getIntent().hasExtra(INTENT_ITEM)) {
			mItem = (ItemElevatorService) getIntent().getSerializableExtra(INTENT_ITEM);
		}
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipeLog = (SwipeRefreshLayout) findViewById(R.id.swipe_elevator_service_log);
		swipeLog.setColorSchemeResources(R.color.base_blue);
		lvLog = (ListView) findViewById(R.id.lv_elevator_service_log);
		lvLog.setAdapter(mAdapter);

		// Inflated with no parent and added as a list header, so it scrolls together with the log
		// rows.
		layHeader = LayoutInflater.from(mActivity).inflate(R.layout.header_elevator_service_detail, null);
		ivGarden = (ImageView) layHeader.findViewById(R.id.iv_elevator_item_garden);
		tvGarden = (TextView) layHeader.findViewById(R.id.tv_elevator_item_garden);
		ivType = (ImageView) layHeader.findViewById(R.id.iv_elevator_item_type);
		tvType = (TextView) layHeader.findViewById(R.id.tv_elevator_item_type);
		tvName = (TextView) layHeader.findViewById(R.id.tv_elevator_item_name);
		tvRemark = (TextView) layHeader.findViewById(R.id.tv_elevator_item_remark);
		tvCommitTime = (TextView) layHeader.findViewById(R.id.tv_elevator_item_commit_time);
		layStatus = layHeader.findViewById(R.id.lay_elevator_item_status);
		tvStatus = (TextView) layHeader.findViewById(R.id.tv_elevator_item_status);
		lvLog.addHeaderView(layHeader);

		// One wait dialog is shared by the fetch and the status-change requests.
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		swipeLog.setOnRefreshListener(this);
		layStatus.setOnClickListener(this);
	}

	private void bindData() {
		// opened by id only: the header is filled once the record is loaded
		if (mItem != null) {
			refreshHeader();
		}
	}

	/**
	 * Requires mItem to be non-null; it is called from bindData after a null check and from the
	 * success message after a fetch.
	 */
	private void refreshHeader() {
		ImageUtils.loadImage(mActivity, mItem.gardenLogo, ivGarden, R.drawable.default_img);
		tvGarden.setText(mItem.gardenName);
		// Type 1 gets the emergent label and icon, switching to the finished icon and grey text
		// once status is above 3; any other type hides the icon.
		if (mItem.type == 1) {
			ivType.setVisibility(View.VISIBLE);
			tvType.setText(R.string.txt_elevator_service_type_emergent);

			if (mItem.status <= 3) {
				ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent);
				tvType.setTextColor(Color.parseColor("#ff4200"));
			} else {
				ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent_finished);
				tvType.setTextColor(Color.parseColor("#999999"));
			}
		} else {
			ivType.setVisibility(View.GONE);
			tvType.setText(R.string.txt_elevator_service_type_normal);
		}
		tvName.setText(mItem.name);
		// An empty or null remark shows a fixed placeholder instead of a blank line.
		if (!TextUtils.isEmpty(mItem.remark)) {
			tvRemark.setText(mItem.remark);
		} else {
			tvRemark.setText("无");
		}
		tvCommitTime.setText(mActivity.getString(R.string.txt_elevator_service_commit_time) + TimeUtils.formatElevatorServiceCommitTime(mItem.insertTime));

		// Statuses 1 to 3 draw as a white-text button; 4 to 6 draw as coloured text on a
		// transparent background. Any other status keeps the previous text and style.
		if (mItem.status == 1) {
			tvStatus.setText(R.string.txt_elevator_service_status_set_out);
			tvStatus.setTextColor(Color.WHITE);
			tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			tvStatus.setTypeface(null, Typeface.NORMAL);
		} else if (mItem.status == 2) {
			tvStatus.setText(R.string.txt_elevator_service_status_start);
			tvStatus.setTextColor(Color.WHITE);
			tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			tvStatus.setTypeface(null, Typeface.NORMAL);
		} else if (mItem.status == 3) {
			tvStatus.setText(R.string.txt_elevator_service_status_end);
			tvStatus.setTextColor(Color.WHITE);
			tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			tvStatus.setTypeface(null, Typeface.NORMAL);
		} else if (mItem.status == 4) {
			tvStatus.setText(R.string.txt_elevator_service_status_checking);
			tvStatus.setTextColor(Color.parseColor("#288eff"));
			tvStatus.setBackgroundColor(Color.TRANSPARENT);
			tvStatus.setTypeface(null, Typeface.BOLD);
		} else if (mItem.status == 5) {
			tvStatus.setText(R.string.txt_elevator_service_status_check_success);
			tvStatus.setTextColor(Color.parseColor("#999999"));
			tvStatus.setBackgroundColor(Color.TRANSPARENT);
			tvStatus.setTypeface(null, Typeface.NORMAL);
		} else if (mItem.status == 6) {
			tvStatus.setText(R.string.txt_elevator_service_status_check_fail);
			tvStatus.setTextColor(Color.parseColor("#ff443d"));
			tvStatus.setBackgroundColor(Color.TRANSPARENT);
			tvStatus.setTypeface(null, Typeface.BOLD);
		}
	}

	private void getDataFromService() {
		// With no connection the request is skipped and no wait dialog is shown.
		if (!NetWorkUtils.isNetworkConnected(mActivity)) {
			mHandler.sendEmptyMessage(MSG_NETWORK_BREAK);
		} else {
			dialogWait.show();

			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("id", String.valueOf(mId));

			VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/Elevator/getOneRecord", params, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					dialogWait.dismiss();
					try {
						ItemResponseBase cn = ItemResponseBase.parserBaseResponse(response);
						if (cn.cn == 0) {
							// The record is read from the "record" object inside the response
							// data; the broad catch sends any parse problem, not only a
							// JSONException, to the failure message.
							mItem = ItemElevatorService.parserItem(JsonParserBase.getJSONObject(cn.data, "record"));

							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}

				@Override
				public void onError(VolleyError error) {
					dialogWait.dismiss();
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}
			});
		}
	}

	private void changeStatusToService() {
		if (mItem == null) {
			return;
		}
		// Status 3 is not posted; it opens the finish screen for this record instead.
		if (mItem.status == 3) {
			ActivityElevatorServiceFinish.redirectToActivity(mActivity, mItem.id);
		} else {
			dialogWait.show();
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("id", String.valueOf(mItem.id));
			// The current status is sent, not a target one; the new status arrives through the
			// reload that follows success.
			params.put("status", String.valueOf(mItem.status));

			VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/Elevator/changeRecordStatus", params, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						ItemResponseBase cn = ItemResponseBase.parserBaseResponse(response);
						// The server's message is shown whether or not the change succeeded.
						ToastUtils.show(cn.message);
						if (cn.cn == 0) {
							// Success fetches the record again so the header and logs show the new
							// status.
							getDataFromService();
						}
					} catch (JSONException e) {
						ToastUtils.show(R.string.toast_network_error);
						e.printStackTrace();
					} finally {
						dialogWait.dismiss();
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

	@Override
	public void onRefresh() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == layStatus) {
			changeStatusToService();
		}
	}

	private void sendHandlerMSGWithDelay(int msg) {
		int mDefaultLoadTime = 1500;
		if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			// Example: a swipe at T answered at T+300 ms waits about another 1200 ms before the
			// message is handled.
			mHandler.sendEmptyMessageDelayed(msg, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
