/*
 * Shows the order forms of one merchant service in a pull-to-refresh list, with a header view and
 * a description footer. redirectToActivity passes the title, merchant id and service id as extras,
 * and onCreate reads them before building and wiring the views. bindData first fills mItems from
 * the database cache and then from the server. Each path posts a message to mHandler, which stops
 * the spinner and calls parserData to redraw the list. A server reply with cn 0 is written back to
 * the cache. Tapping a row opens ActivityOrderCommit and records a statistics event.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterOrderList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemOrderForm;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityOrderList extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener {
	/**
	 * 服务商ID
	 */
	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";

    /**
     * 服务商服务id
     */
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
	/**
	 * 标题
	 */
	private static final String INTENT_TITLE = "intent_title";

	/**
	 * Public static and not set in this class; parserData drops the footer while it is empty and
	 * loads it into the footer WebView otherwise.
	 */
	public static String EXPLAIN_URL ="";;

    private Activity mActivity;

	private View layBack;
	private SwipeRefreshLayout swipe;
    private WebView wvDescription;
	private View header;
    private View footer;

    private TextView tvTitle,tvOrdered;
    private ListView lvForms;
    private String mTitle;
    private int mMerchantId;
    private int mMerchantServiceId;

    private AdapterOrderList mAdapter;
    private List<ItemOrderForm> mItems;
    private RequestQueue mQueue;

	/**
	 * Prefix of the cache key; the merchant and service ids are appended, so ids 12 and 3 give
	 * "order_list_db_cache12&3".
	 */
	private final String DB_CACHE_KEY="order_list_db_cache";//缓存数据

	private final int MSG_LOAD_DATA_SUCCESS=11;
	private final int MSG_LOAD_DATA_FAIL=12;

	/**
	 * Set only by onRefresh, so it stays 0 during the first load; sendHandlerMSGWithDelay then
	 * sees a huge elapsed time and sends at once.
	 */
	private long mRefreshStartTime;

	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_LOAD_DATA_SUCCESS:
				swipe.setRefreshing(false);
				parserData();
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				swipe.setRefreshing(false);
				break;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context, start
     * this screen.
     */
    public static void redirectToActivity(Context context, String title, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(context, ActivityOrderList.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);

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

	private void initVariable() {
        mActivity = this;
		// Stopped in onDestroy, which drops the requests still queued.
		mQueue = Volley.newRequestQueue(mActivity);
        mAdapter=new AdapterOrderList(mActivity);

		Intent intent = getIntent();
        mTitle = intent.getStringExtra(INTENT_TITLE);
        // A missing extra becomes 0, and that 0 is sent to the server as "0".
        mMerchantId = intent.getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = intent.getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
		layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvOrdered = (TextView) findViewById(R.id.lay_title_ordered);
        tvOrdered.setVisibility(View.VISIBLE);

		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_order_list);
		swipe.setColorSchemeResources(R.color.base_blue);


		lvForms = (ListView) findViewById(R.id.lv_order_list);
        header = View.inflate(mActivity, R.layout.view_order_list_header, null);
        footer = View.inflate(mActivity, R.layout.view_order_list_footer, null);

        wvDescription = (WebView) footer.findViewById(R.id.wv_order_list_footer);

        WebSettings s = wvDescription.getSettings();
        s.setJavaScriptEnabled(true);

        // Both views are added before bindData sets the adapter; parserData later removes or
        // re-adds them depending on the data.
        lvForms.addFooterView(footer);
        lvForms.addHeaderView(header);

	}

	private void initListener() {
        layBack.setOnClickListener(this);
        tvOrdered.setOnClickListener(this);

		lvForms.setOnItemClickListener(this);

		swipe.setOnRefreshListener(this);

		lvForms.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is allowed only while position 0, the header, is the first
				// visible row, so a downward drag in mid-list scrolls instead of refreshing.
				if (firstVisibleItem == 0) {
					swipe.setEnabled(true);
				} else {
					swipe.setEnabled(false);
				}

			}
		});

        // On ACTION_UP the list is asked not to intercept touches, and on every other action it
        // may intercept again; returning false leaves the event for the WebView itself.
        wvDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP))
                {
                    lvForms.requestDisallowInterceptTouchEvent(true);
                } else {
                    lvForms.requestDisallowInterceptTouchEvent(false);
                }

                return false;
            }
        });
	}

	private void bindData() {
		lvForms.setAdapter(mAdapter);
        tvTitle.setText(mTitle);
		// Cache first, then network; both overwrite mItems, so whichever result is posted last
		// decides the list.
		getDataFromCache();
		getDataFromService();
	}

	/**
	 * 从缓存中获取数据
	 */
	private void getDataFromCache() {
		// The cached string is the full raw server reply, parsed the same way as in
		// getDataFromService.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY+mMerchantId+"&"+mMerchantServiceId, new DBHelper.GetDbData() {
			@Override
			public void getData(String data) {
				if (data!=null && !data.isEmpty()) {
					try {
						ItemResponseBase base=ItemResponseBase.parserBaseResponse(data);
						// Only cn 0 counts as success; other codes and parse errors leave the list
						// as it is and show no toast.
						if (base.cn==0) {
							mItems=ItemOrderForm.parser(base.data);
							sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
                    }
				}

			}
		});
	}

	private void getDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", "" + mMerchantId);
        params.put("serviceId", ""+mMerchantServiceId);

		VolleyUtils.post(mQueue, Constants.URL_ROOT
                + "/app/merchant/service/form/get-form-info", params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn==0) {
                                mItems = ItemOrderForm.parser(base.data);
                                sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);
								// The raw reply is cached only after it parsed with cn 0, so a
								// failed reply never replaces good cached data.
								DBCacheUtils.getInstance().saveData(DB_CACHE_KEY+mMerchantId+"&"+mMerchantServiceId, response);
								return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

						// Reached when cn is not 0 or the JSON cannot be parsed.
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError error) {
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
					}
				});

	}

	protected void parserData() {
		if (mItems != null && mItems.size() > 0) {
            if (TextUtils.isEmpty(EXPLAIN_URL)) {
                // 没有说明链接时，移除底部View
                if (lvForms.getFooterViewsCount() > 0) {
                    lvForms.removeFooterView(footer);
                }
            } else {
                if (lvForms.getFooterViewsCount() == 0){
                    lvForms.addFooterView(footer);
                }

                wvDescription.loadUrl(EXPLAIN_URL);
            }
            // Hands the new list to the adapter, which was attached in bindData.
            mAdapter.notifyDataSetChanged(mItems);
            // Restores the header if an earlier empty result removed it.
            if (lvForms.getHeaderViewsCount() == 0) {
                lvForms.addHeaderView(header);
            }
		} else {
			// 当数据为空时，移除底部View 与 Header
            if (lvForms.getFooterViewsCount() > 0) {
                lvForms.removeFooterView(footer);
            }
            if (lvForms.getHeaderViewsCount() > 0) {
                lvForms.removeHeaderView(header);
            }
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		}else if (v == tvOrdered) {
            ActivityOrderedList.redirectToActivity(mActivity, mTitle, mMerchantId, mMerchantServiceId);
        }
	}

	@Override
	public void onRefresh() {
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the header, and position 0 is the header itself. With one header and 3
        // items, positions 1 to 3 map to indexes 0 to 2, and the footer at position 4 fails the
        // first test.
        if (mItems != null && position<=mItems.size() && position!=0) {
            position = position - lvForms.getHeaderViewsCount();
            if (position < mItems.size()) {
                ItemOrderForm table = mItems.get(position);
                ActivityOrderCommit.redirectToActivity(mActivity, table, mMerchantId, mMerchantServiceId);
                YLHZhugeStatisticalTools.setEntranceSubmitOrder(mActivity, table.name, "服务商id"+mMerchantId, mMerchantServiceId, table.icon);
            }
        }
	}

    // 保证刷新动画执行1.5秒
	private void sendHandlerMSGWithDelay(int msg) {
		int defaultLoadTime = 1500;
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
			mHandler.sendEmptyMessage(msg);
		} else {
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime - (System.currentTimeMillis() - mRefreshStartTime));
		}
	}
}
