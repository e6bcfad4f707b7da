/*
 * Shows a merchant service's order forms in a pull-to-refresh list with a header and a description
 * footer, loaded from the bespoke/get-form-info endpoint. It keeps no cache and no Handler; the
 * Volley callbacks stop the spinner and update the list directly. The adapter is made on the first
 * non-empty result. A row tap opens ActivityOrderOld.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.drasavia.yunlehui.adapter.AdapterOrderListOld;
import com.drasavia.yunlehui.entity.ItemOrderFormOld;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderListOld extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener {
	/**
	 * 服务商ID
	 */
	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
	/**
	 * 标题
	 */
	private static final String INTENT_TITLE = "intent_title";
	/**
	 * 服务商服务id
	 */
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

    /**
     * A static field separate from ActivityOrderList.EXPLAIN_URL and not set here; parserData
     * drops the footer while it is empty.
     */
    public static String EXPLAIN_URL ="";;

	private View layBack;
	private SwipeRefreshLayout swipe;
    private WebView wvDescription;
	private View header;
    private View footer;

    private TextView tvTitle;
    private ListView lvForms;
    private String mTitle;
    /**
     * Both ids default to 0 when the extras are missing and are sent to the server as strings.
     */
    private int merchantId;
    private int merchantServiceId;

    private AdapterOrderListOld mAdapter;
    private List<ItemOrderFormOld> mItems;
    private RequestQueue mQueue;

	public static void redirectToActivity(Context context, String title, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(context, ActivityOrderListOld.class);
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
		Intent intent = getIntent();

        mTitle = intent.getStringExtra(INTENT_TITLE);
        merchantId = intent.getIntExtra(INTENT_MERCHANT_ID, 0);
        merchantServiceId = intent.getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);

		// Stopped in onDestroy, which drops the requests still queued.
		mQueue = Volley.newRequestQueue(this);
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
		layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_order_list);
		swipe.setColorSchemeResources(R.color.base_blue);

        lvForms = (ListView) findViewById(R.id.lv_order_list);
        header = View.inflate(this, R.layout.view_order_list_header, null);
        footer = View.inflate(this, R.layout.view_order_list_footer, null);

        wvDescription = (WebView) footer.findViewById(R.id.wv_order_list_footer);

        WebSettings s = wvDescription.getSettings();
        s.setJavaScriptEnabled(true);

        // Both views are added before parserData first calls setAdapter; later results remove them
        // or re-add only the footer.
        lvForms.addFooterView(footer);
        lvForms.addHeaderView(header);

	}

	private void initListener() {
        layBack.setOnClickListener(this);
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
				// visible row.
				if (firstVisibleItem == 0) {
					swipe.setEnabled(true);
				} else {
					swipe.setEnabled(false);
				}

			}
		});

        // On ACTION_UP the list is asked not to intercept touches, and on every other action it
        // may intercept again; returning false lets the WebView still handle the event.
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
        tvTitle.setText(mTitle);
        // setRefreshing is posted so that it runs after the view is laid out; called directly in
        // onCreate, the indicator may not appear for the first load.
        swipe.post(new Runnable() {
			public void run() {
				swipe.setRefreshing(true);
			}
		});
		requestData();
	}

	private void requestData() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", "" + merchantId);
        // This endpoint takes the service id as "merchantServiceId".
        params.put("merchantServiceId", ""+merchantServiceId);

		VolleyUtils.post(mQueue, Constants.URL_ROOT
                + "/app/merchant/service/bespoke/get-form-info", params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						// The spinner stops before parsing, so it stops on both success and
						// failure.
						swipe.setRefreshing(false);
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn==0) {
                                parserData(base.data);
                            } else {
                                // When cn is not 0, the server's own message is shown instead of a
                                // generic error.
                                ToastUtils.show(base.message);
                            }
                        } catch (JSONException e) {
                            ToastUtils.show(R.string.toast_network_error);
                        }
					}

					@Override
					public void onError(VolleyError error) {
						swipe.setRefreshing(false);
						ToastUtils.show(R.string.toast_network_error);
					}
				});

	}

	protected void parserData(JSONObject data) {
		try {
			// If parsing throws, mItems keeps its earlier value and the views are left unchanged.
			mItems = ItemOrderFormOld.parser(data);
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
                // The first non-empty result makes the adapter with this list and attaches it;
                // later results only call notifyDataSetChanged on the adapter already attached.
                if (mAdapter == null) {
					mAdapter = new AdapterOrderListOld(this, mItems);
					lvForms.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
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
		} catch (JSONException e) {
			e.printStackTrace();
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
		// Sends the same request again with no minimum spinner time; the spinner stops as soon as
		// a reply or error arrives.
		requestData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include the header at 0. With one header and 3 items, positions 1 to 3 map to
        // indexes 0 to 2, and the footer at position 4 is skipped.
        if (position<=mItems.size() && position!=0) {
            position = position - lvForms.getHeaderViewsCount();
            if (position < mItems.size()) {
                ItemOrderFormOld table = mItems.get(position);
                ActivityOrderOld.redirectToActivity(this, table, merchantId, merchantServiceId);
            }
        }
	}
}
