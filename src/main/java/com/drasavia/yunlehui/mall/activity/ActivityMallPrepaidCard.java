/*
 * Shows a prepaid card's balance and a list of card events. Cached data appears first, and the
 * server is asked again on every resume, pull-to-refresh or load-more. Network callbacks parse the
 * reply and set the balance text, then post a message to mHandler, which updates the adapter, the
 * swipe spinner and the list footer. sendHandlerMSGWithDelay holds each message until 1500 ms have
 * passed since mRefreshStartTime. A full load that succeeds is written back to the cache, and it
 * can also prompt the user to set a password.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.adapter.AdapterListMallPrepaidCard;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardEvent;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FooterListView;

import java.text.DecimalFormat;
import java.util.List;

public class ActivityMallPrepaidCard extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, View.OnClickListener, FooterListView.OnLoadMoreListener {
	/**
	 * Key under which the raw text of the last successful full-load response is saved and later
	 * read back by getDataFromCache.
	 */
	private static final String DB_CACHE_KEY = "mall_prepaid_card";

	private Activity mActivity;
	private RequestQueue mQueue;
	
	private View layBack;
	
	private SwipeRefreshLayout swipePrepaidCard;
	private FooterListView lvPrepaidCard;
	
	private View layHeader;
	private View layCard;
	private TextView tvAmountLeft;
	private TextView tvAmount;
	
	private View layRecharge;
	private View layRecord;
	private View laySafe;
	
	/**
	 * Set only by onRefresh and onLoadMore. onResume leaves it unchanged, so on first open it is 0
	 * and that load's result posts at once.
	 */
	private long mRefreshStartTime;
	private List<ItemPrepaidCardEvent> mItems;
	private AdapterListMallPrepaidCard mAdapter;

	/**
	 * Codes handled by mHandler; the MODE pair belongs to the load-more path and MSG_SHOW_SWIPE
	 * turns the spinner on.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	private final int MSG_LOAD_MODE_DATA_SUCCESS = 23;
	private final int MSG_LOAD_MODE_DATA_FAIL = 24;
	private final int MSG_SHOW_SWIPE = 234;
	
	/**
	 * Page size given to the footer list; the success handler compares the item count with half of
	 * it (10).
	 */
	private int mDefaultLoadNumber = 20;

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityMallPrepaidCard.class);
		// NEW_TASK lets callers start this screen from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_prepaid_card);
		initVariable();
		initView();
		initListener();
		// bindData only shows cached data; the network load follows in onResume, which runs after
		// onCreate.
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the front, so the balance is fresh after coming
		// back from other screens.
		getDataFromService(false);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Stops the queue's dispatchers so no further requests are processed once the screen
			// is destroyed.
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mAdapter = new AdapterListMallPrepaidCard(mActivity);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		swipePrepaidCard = (SwipeRefreshLayout) findViewById(R.id.swipe_mall_prepaid_card);
		swipePrepaidCard.setColorSchemeResources(R.color.base_blue);
		lvPrepaidCard = (FooterListView) findViewById(R.id.lv_mall_prepaid_card);
		// Gives the list the page size, this activity as load-more listener and the swipe layout.
		lvPrepaidCard.initVariable(mDefaultLoadNumber, 3, this, swipePrepaidCard);
		lvPrepaidCard.setAdapter(mAdapter);
		initHeader();
	}

	@SuppressLint("InflateParams")
	private void initHeader() {
		// Inflated with no parent because addHeaderView attaches it, hence the lint suppression.
		layHeader = LayoutInflater.from(mActivity).inflate(R.layout.view_mall_prepaid_card_header, null);
		layCard = layHeader.findViewById(R.id.lay_mall_prepaid_card_header_card);
		tvAmountLeft = (TextView) layHeader.findViewById(R.id.tv_mall_prepaid_card_header_amount_left);
		tvAmount = (TextView) layHeader.findViewById(R.id.tv_mall_prepaid_card_header_amount);
		layRecharge = layHeader.findViewById(R.id.lay_mall_prepaid_card_header_recharge);
		layRecord = layHeader.findViewById(R.id.lay_mall_prepaid_card_header_record);
		laySafe = layHeader.findViewById(R.id.lay_mall_prepaid_card_header_safe);
		
		//设置高度
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layCard.getLayoutParams();
        // Card height is half the screen width plus 5dp, e.g. 1080px wide at density 3 gives 540 +
        // 15 = 555px.
        lp.height = ScreenUtils.getScreenWidth(mActivity) / 2 + ScreenUtils.dip2px(mActivity, 5);
        layCard.setLayoutParams(lp);
		// Scale factor of the card area (screen minus 20dp) against 355dp; 1f forces float
		// division. A 360dp screen gives 340/355 ≈ 0.958, so the amount text becomes about 24.9sp.
		float ratio = ScreenUtils.px2dip(mActivity, ScreenUtils.getScreenWidth(mActivity)
				- ScreenUtils.dip2px(mActivity, 20)) * 1f / 355;
		//设置“余额：”字体大小和边距
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tvAmountLeft.getLayoutParams();
        lp1.setMargins(0, 0, (int) (ScreenUtils.dip2px(mActivity, 4) * ratio), (int) (ScreenUtils.dip2px(mActivity, 16) * ratio));
        tvAmountLeft.setLayoutParams(lp1);
        tvAmountLeft.setTextSize(13 * ratio);
        //设置金额字体大小和边距
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) tvAmount.getLayoutParams();
        lp2.setMargins(0, 0, (int) (ScreenUtils.dip2px(mActivity, 15) * ratio), (int) (ScreenUtils.dip2px(mActivity, 10) * ratio));
        tvAmount.setLayoutParams(lp2);
        tvAmount.setTextSize(26 * ratio);
		
		// The header takes list position 0, which onItemClick must subtract.
		lvPrepaidCard.addHeaderView(layHeader);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		lvPrepaidCard.setOnItemClickListener(this);
		swipePrepaidCard.setOnRefreshListener(this);
		layRecharge.setOnClickListener(this);
		layRecord.setOnClickListener(this);
		laySafe.setOnClickListener(this);
	}

	private void bindData() {
		getDataFromCache();

	}

	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY,
				new DBHelper.GetDbData() {

					@Override
					public void getData(String data) {
						// A null or empty cache leaves the list blank until the network reply
						// arrives.
						if (data != null && !data.isEmpty()) {
							try {
								ItemResponseBase response = ItemResponseBase.parserBaseResponse(data);
								// Only a response with cn 0 is applied; any other code, or a parse
								// exception, leaves the screen unchanged.
								if (response.cn == 0) {
									mItems = ItemPrepaidCardEvent.parserList(response.data);
									double amount = JsonParserBase.getDouble(JsonParserBase.getJSONObject(response.data, "rechargeInfo"), "amount");
									// "#.##" keeps at most two decimals and drops trailing zeros:
									// 100.0 shows "100", 12.5 shows "12.5", 3.456 shows "3.46".
									tvAmount.setText( new DecimalFormat("#.##").format(amount) );
									mAdapter.notifyDataSetChanged(mItems);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	private void getDataFromService(final boolean isLoadMore) {
		if (!isLoadMore) {
			// The spinner is shown only for full loads; load-more uses the list footer instead.
			mHandler.sendEmptyMessage(MSG_SHOW_SWIPE);
		}
		// Full and load-more requests both post here with no parameters, so each reply replaces
		// mItems with the whole list.
		String url = Constants.URL_ROOT + "/app/recharge/member/index";
		VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase data = ItemResponseBase.parserBaseResponse(response);
					if (data.cn == 0) {
						mItems = ItemPrepaidCardEvent.parserList(data.data);
						double amount = JsonParserBase.getDouble(JsonParserBase.getJSONObject(data.data, "rechargeInfo"), "amount");
						// The balance text changes right away, without waiting for the delayed
						// handler message.
						tvAmount.setText( new DecimalFormat("#.##").format(amount) );
						if (isLoadMore) {
							sendHandlerMSGWithDelay(MSG_LOAD_MODE_DATA_SUCCESS);
						} else {
							// Prompts only on full loads where isSetPassword is 0 and the balance
							// is above zero; a balance of 0 skips the dialog.
							if (JsonParserBase.getInt(data.data, "isSetPassword") == 0 && amount > 0) {
								showSetPasswordDialog();
							}
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
							// 保存数据到数据库
							DBCacheUtils.getInstance().saveData(DB_CACHE_KEY, response);
						}
						// Skips the failure messages below, which run only when cn is not 0 or
						// parsing threw.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isLoadMore) {
					sendHandlerMSGWithDelay(MSG_LOAD_MODE_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (isLoadMore) {
					sendHandlerMSGWithDelay(MSG_LOAD_MODE_DATA_FAIL);
				} else {
					sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				// More pages are assumed when there are over 10 items: 11 gives true, 10 gives
				// false.
				lvPrepaidCard.setHasMore(mItems.size() > (mDefaultLoadNumber / 2) ? true : false);
				swipePrepaidCard.setRefreshing(false);
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipePrepaidCard.setRefreshing(false);
				break;
			case MSG_LOAD_MODE_DATA_SUCCESS:
				mAdapter.notifyDataSetChanged(mItems);
				// After a load-more succeeds, the footer stops offering more.
				lvPrepaidCard.setHasMore(false);
				break;
			case MSG_LOAD_MODE_DATA_FAIL:
				// Puts the footer into its error state; tapping it then calls onClickFooter.
				lvPrepaidCard.setLoadError();
				break;
			case MSG_SHOW_SWIPE:
				swipePrepaidCard.setRefreshing(true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void showSetPasswordDialog() {
		DialogUtils.createConfirmDialogWithTitle(mActivity, 
				getString(R.string.txt_mall_prepaid_card_no_password_dialog_title),
				getString(R.string.txt_mall_prepaid_card_no_password_dialog_content),
				getString(R.string.btn_cancel), 
				getString(R.string.txt_mall_prepaid_card_no_password_dialog_confirm), 
				new DialogUtils.OnDialogButtonClickListener() {
					
					@Override
					public void onConfirm() {
						ActivityMallSafeValidatePhone.redirectToActivity(mActivity);
					}
					
					@Override
					public void onCancel() {
						
					}
				}).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Converts the list position to an adapter index; the header at position 0 gives -1, which
		// the range check rejects.
		int index = position - lvPrepaidCard.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount()) {
			ItemPrepaidCardEvent item = mAdapter.getItem(index);
			// openType 0 opens recharge and 1 opens the browser with the item's url and title;
			// other values do nothing.
			if (item.openType == 0) {	//充值
				ActivityMallPrepaidCardRecharge.redirectToActivity(mActivity);
			} else if (item.openType == 1) {	//跳转网页
				ActivityBrowser.redirectToActivity(mActivity, item.detailUrl, item.title);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Start time that sendHandlerMSGWithDelay measures the minimum spinner time from.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(false);
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == layRecharge) {
			ActivityMallPrepaidCardRecharge.redirectToActivity(mActivity);
		} else if (v == layRecord) {
			ActivityMallPrepaidCardRecord.redirectToActivity(mActivity);
		} else if (v == laySafe) {
			ActivityMallSafe.redirectToActivity(mActivity);
		}
	}

	@Override
	public void onLoadMore() {
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService(true);
	}

	@Override
	public void onClickFooter(FooterListView.FooterStatus status) {
		// Any footer tap restarts loading, whatever the status is.
		lvPrepaidCard.startLoadingMore();
	}

	private void sendHandlerMSGWithDelay(int msgType) {
		int mDefaultLoadTime = 1500;
		// A reply at 400 ms is posted with a delay of 1500 - 400 = 1100 ms; a reply at 2000 ms is
		// sent at once.
		if (System.currentTimeMillis() - mRefreshStartTime > mDefaultLoadTime) {
			mHandler.sendEmptyMessage(msgType);
		} else {
			mHandler.sendEmptyMessageDelayed(msgType, mDefaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
