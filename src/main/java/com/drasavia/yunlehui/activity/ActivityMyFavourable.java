/*
 * Lists the user's coupons from the get-coupons-lists endpoint and opens a coupon's detail page
 * when it is tapped. Each onResume and each pull-to-refresh shows the spinner and requests the
 * list again. The reply is parsed into mList, and a message to mHandler hands it to the adapter on
 * the main thread. Hiding the spinner is a separate message sent through sendMsgDelay, so after a
 * pull the spinner stays up for at least one second.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterFavourableList;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserFavourableList;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 我的优惠
 */
public class ActivityMyFavourable extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final static int REFRESH_SUCCESS = 100;
    private final static int REFRESH_FAIL = 101;
    /**
     * This message only hides the spinner; it is scheduled on its own, apart from the success and
     * failure messages.
     */
    private final static int MSG_SEND_DELAY = 102;
    /**
     * Minimum time in milliseconds the spinner stays up after a pull, measured from mRefreshTime.
     */
    private static final long DEFAULT_DELAY_TIME = 1000;

    private LinearLayout layBack;
    private ListView lvContent;
    private SwipeRefreshLayout swipeLayout;

    private AdapterFavourableList mAdapter;
    private RequestQueue mQueue;

    /**
     * Replaced by each successful parse. Item clicks read the adapter's own list rather than this
     * field.
     */
    private List<ItemListFavourable> mList;
    /**
     * Stays 0 until the first pull, so loads started from onResume hide the spinner as soon as
     * their reply arrives.
     */
    private long mRefreshTime;

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_SUCCESS:
                    // Runs on the main thread and hands the freshly parsed list to the adapter.
                    mAdapter.notifyData(mList);
                    break;
                case REFRESH_FAIL:
                    ToastUtils.show("刷新失败");
                    break;
                case MSG_SEND_DELAY:
                    swipeLayout.setRefreshing(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMyFavourable.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate makes no request; the first load comes from onResume, which runs after creation
        // and again each time the screen returns to the foreground.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mQueue = Volley.newRequestQueue(this);
        mList = new ArrayList<>();
        mAdapter = new AdapterFavourableList(this, mList);
    }

    private void initView() {
        // The layout is set here, so initView must run before any view lookup, including the ones
        // in initListener.
        setContentView(R.layout.activity_myfavourable);
        lvContent = (ListView) findViewById(R.id.lv_myfavourable_content);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swip_myfavourable);
        layBack = (LinearLayout) findViewById(R.id.lay_myfavourable_back);
        swipeLayout.setColorSchemeResources(R.color.base_blue);
        View footView = View.inflate(this, R.layout.view_myfavourable_footer, null);
        // The footer takes the list position just after the last coupon; onItemClick filters out
        // taps on it.
        lvContent.addFooterView(footView);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvContent.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(this);

        // The adapter is attached after the footer was added in initView, which the onCreate order
        // guarantees.
        lvContent.setAdapter(mAdapter);

    }

    private void bindData() {
        // The spinner is posted to the layout so it is shown after the current frame, including on
        // the first resume.
        swipeLayout.post(new Runnable() {

            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
        requesetData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground shows the spinner and requests the coupon list again.
        bindData();
    }

    private void requesetData() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-coupons-lists", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Scheduled before parsing, so the spinner stops whatever the reply
                        // contains, including a non-zero cn where no data message follows.
                        sendMsgDelay(MSG_SEND_DELAY);
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // A non-zero cn sends neither REFRESH_SUCCESS nor REFRESH_FAIL, so the
                            // old list stays and no toast appears.
                            if (base.cn == 0) {
                                try {
                                    mList = JsonParserFavourableList.parserMyFavourableList(base.data);
                                    mHandler.sendEmptyMessage(REFRESH_SUCCESS);
                                } catch (JSONException e) {
                                    mHandler.sendEmptyMessage(REFRESH_FAIL);
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                        	mHandler.sendEmptyMessage(REFRESH_FAIL);
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        // A transport error hides the spinner at once, without the one-second
                        // minimum used for replies.
                        swipeLayout.setRefreshing(false);
                        mHandler.sendEmptyMessage(REFRESH_FAIL);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the adapter's list because that is what the rows show; this local name hides the
        // field of the same name.
        List<ItemListFavourable> mList = mAdapter.mList;
        // With 5 coupons the footer is at position 5 and fails this test. Coupons with a negative
        // status are not opened either.
        if (position < mAdapter.getCount()) {
            if (mList.get(position).status >= 0) {
                ActivityFavourableDetail.redirectFromMyFavourableToActivity(this, mList.get(position).id,
                        mList.get(position).merchantId, mList.get(position).serviceId, mList.get(position).detailedId);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The pull time is recorded before requesting, so sendMsgDelay can keep the spinner up for
        // a full second.
        mRefreshTime = System.currentTimeMillis();
        requesetData();
    }

    private void sendMsgDelay(int msg) {
        // For example, a reply 400 ms after a pull hides the spinner 600 ms later, and one after
        // 1200 ms hides it at once.
        if (System.currentTimeMillis() - mRefreshTime > DEFAULT_DELAY_TIME) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg,
                    DEFAULT_DELAY_TIME - (System.currentTimeMillis() - mRefreshTime));
        }
    }
}
