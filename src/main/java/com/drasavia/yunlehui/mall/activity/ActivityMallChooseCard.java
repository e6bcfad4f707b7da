/*
 * Lets the user pick a member card for a checkout and hands it back to the calling screen. A
 * caller starts it through redirectToActivityForResult with an ItemCheckout. Each onResume and
 * each pull-to-refresh posts that checkout's store id and distinct goods ids to the card-list
 * endpoint. The reply is parsed into mItems, and a message to mHandler then fills the adapter,
 * stops the spinner and switches between the list and the empty page. Tapping a row returns that
 * card under INTENT_ITEM with RESULT_OK.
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
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.adapter.AdapterCardList;
import com.drasavia.yunlehui.entity.ItemCard;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.EmptyPage;
import com.drasavia.yunlehui.widget.SwipeFreeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class ActivityMallChooseCard extends BaseActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_ITEM_CHECKOUT = "intent_item_checkout";

    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;

    private Activity mActivity;

    private RequestQueue mQueue;

    /**
     * Time of the last pull-to-refresh. It stays 0 until the first pull, so earlier onResume loads
     * are delivered at once, because now minus 0 is far above 1500.
     */
    private long mRefreshStartTime;

    private View layBack;

    private SwipeRefreshLayout swipeCard;
    private SwipeFreeListView lvCard;
    private AdapterCardList mAdapter;
    private EmptyPage layEmpty;

    private ItemCheckout mItemCheckout;
    private List<ItemCard> mItems;

    /**
     * The checkout must be non-null and carry goodsItems, since getDataFromService reads both
     * without checks. The picked card comes back in the caller's onActivityResult under
     * "intent_item".
     */
    public static void redirectToActivityForResult(Activity activity,
                                                   ItemCheckout item, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallChooseCard.class);
        intent.putExtra(INTENT_ITEM_CHECKOUT, item);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Created during construction on the UI thread, so handleMessage runs there and may touch
     * views. Every message arrives through sendHandlerMSGWithDelay.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    swipeCard.setRefreshing(false);
                    checkStatus(true);
                    break;
                // On failure mItems still holds the previous list, so checkStatus(false) can tell
                // whether anything was loaded before.
                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    swipeCard.setRefreshing(false);
                    checkStatus(false);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_choose_card);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every return to the foreground, not only after creation.
        getDataFromService();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterCardList(mActivity);
        // getDataFromService dereferences this, so the activity must be started with this extra.
        mItemCheckout = (ItemCheckout) getIntent().getSerializableExtra(INTENT_ITEM_CHECKOUT);
        mItems = new ArrayList<ItemCard>();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        layBack = findViewById(R.id.lay_title_back);

        swipeCard = (SwipeRefreshLayout) findViewById(R.id.swipe_card_list);
        swipeCard.setColorSchemeResources(R.color.base_blue);
        lvCard = (SwipeFreeListView) findViewById(R.id.lv_card_list);
        lvCard.setSwipeRefreshLayout(swipeCard);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        swipeCard.setOnRefreshListener(this);
        lvCard.setOnItemClickListener(this);
    }

    private void bindData() {
        lvCard.setAdapter(mAdapter);
    }

    public void getDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItemCheckout.storeId));
        // A set collapses repeated goods, so cart lines for goods 7, 7 and 9 send a two-element
        // JSON array of 7 and 9, in no fixed order.
        HashSet<Integer> goodsIds = new HashSet<>();
        for (ItemCart item : mItemCheckout.goodsItems) {
            goodsIds.add(item.goodsId);
        }
        params.put("goodsId", new JSONArray(goodsIds).toString());
        params.put("status", "0");

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/get-card-list", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase
                                    .parserBaseResponse(response);
                            // Only cn 0 counts as success. Any other code, or an exception while
                            // parsing, falls through to the failure message.
                            if (base.cn == 0) {
                                // mItems is replaced before the message is posted, so the handler
                                // reads the new list.
                                mItems = ItemCard.parserList(base.data);
                                sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                                return;
                            }
                        } catch (Exception e) {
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

    /**
     * With no cards, both outcomes show the empty page. A failure with cards already loaded keeps
     * the old list on screen and only shows the network-error toast.
     */
    private void checkStatus(boolean isSuccess) {
        if (isSuccess) {
            if (mItems.size() == 0) {
                lvCard.setVisibility(View.GONE);
                layEmpty.setVisibility(View.VISIBLE);
            } else {
                lvCard.setVisibility(View.VISIBLE);
                layEmpty.setVisibility(View.GONE);
            }
        } else {
            if (mItems.size() == 0) {
                lvCard.setVisibility(View.GONE);
                layEmpty.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(R.string.toast_network_error);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list row into an adapter index by skipping header rows. A tap past the
        // data, such as on a footer, gives an index at or above getCount and is ignored.
        position = position - lvCard.getHeaderViewsCount();
        if (position < mAdapter.getCount()) {
            ItemCard mItem = mAdapter.getItem(position);
            Intent data = new Intent();
            data.putExtra(INTENT_ITEM, mItem);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Stamping the start makes the reply wait until at least 1.5 s after the pull, so the
        // spinner does not flash.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromService();
    }

    /**
     * Delays delivery until 1500 ms after mRefreshStartTime. A reply 400 ms after a pull waits
     * another 1100 ms, and a reply 2000 ms after it is sent at once.
     */
    private void sendHandlerMSGWithDelay(int msg) {
        int defaultLoadTime = 1500;
        if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime
                    - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }
}
