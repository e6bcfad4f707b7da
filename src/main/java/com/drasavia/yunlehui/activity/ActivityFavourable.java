/*
 * Shows a pull-to-refresh list of coupons for one merchant service, fetched with a Volley POST.
 * The merchant and service ids arrive as intent extras, are read once in onCreate, and are sent
 * with every request. A response whose cn is 0 replaces both the list and its adapter, while a
 * request error or a JSON error shows a network toast. The data is fetched again on each onResume
 * and on each swipe, and an item click opens the detail screen using the same list that backs the
 * adapter.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListFavourable;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserFavourableList;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityFavourable extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Coupons parsed from the last successful response; it backs the adapter and is indexed by
     * click position, so it is only replaced together with the adapter.
     */
    private List<ItemListFavourable> list;
    private int merchantId;
    private int merchantServiceId;
    private RequestQueue mQueue;
    private ListView lvContent;
    private SwipeRefreshLayout swipeLayout;
    private AdapterListFavourable adapter;
    private LinearLayout layBack;
    private RelativeLayout layMine;

    public static void redirectToActivity(Context context, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(context, ActivityFavourable.class);
        intent.putExtra("merchantId", merchantId);
        intent.putExtra("merchantServiceId", merchantServiceId);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourable);
        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        // A missing extra defaults to 0, which is then sent to the server as the string "0".
        merchantId = getIntent().getIntExtra("merchantId", 0);
        merchantServiceId = getIntent().getIntExtra("merchantServiceId", 0);
        // The queue belongs to this activity and is stopped in onDestroy.
        mQueue = Volley.newRequestQueue(this);
    }

    private void initView() {
        lvContent = (ListView) findViewById(R.id.lv_favourable_content);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_favourable);
        layBack = (LinearLayout) findViewById(R.id.lay_favourable_back);
        swipeLayout.setColorSchemeResources(R.color.base_blue);
        layMine = (RelativeLayout) findViewById(R.id.lay_favourable_mine);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layMine.setOnClickListener(this);
        lvContent.setOnItemClickListener(this);
        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, not just after onCreate, so the list is fetched
        // again each time.
        bindData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void bindData() {
        // Showing the spinner is deferred with post so that it runs after the view has been laid
        // out.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
        requestData();
    }

    private void requestData() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", "" + merchantId);
        params.put("merchantServiceId", "" + merchantServiceId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupons/get-coupons-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The spinner is cleared in both callbacks so it never stays on after a reply.
                swipeLayout.setRefreshing(false);
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // Any other cn leaves the current list on screen and shows no message.
                    if (itemResponseBase.cn == 0) {
                        list = JsonParserFavourableList.parser(itemResponseBase.data);
                        // A new adapter is built on each success instead of updating the old one,
                        // keeping list and adapter in step.
                        adapter = new AdapterListFavourable(ActivityFavourable.this, list);
                        lvContent.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                swipeLayout.setRefreshing(false);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layMine) {
            ActivityMyFavourable.redirectToActivity(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to list because that list is the adapter's data.
        ActivityFavourableDetail.redirectToActivity(this, list.get(position).id, merchantId, merchantServiceId, list.get(position).detailedId);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture already shows its own spinner, so only the request is needed here, not
        // bindData.
        requestData();
    }
}
