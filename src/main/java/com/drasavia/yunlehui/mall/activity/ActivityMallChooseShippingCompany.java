/*
 * Lets the user pick a shipping company for a caller that started this screen with
 * startActivityForResult. onCreate binds an empty string adapter to the list and posts one request
 * for the company list. On success the parsed companies replace mItems, and their names fill the
 * adapter in the same order. A tap looks up the company at the tapped position in mItems and
 * returns its id and name as the result, while back finishes without a result, leaving
 * RESULT_CANCELED.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemShippingCompany;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 选择物流公司
 */
public class ActivityMallChooseShippingCompany extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private View layBack;
    private ListView lvCompany;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept parallel to mAdapter: index i in both refers to the same company, which onItemClick
     * relies on when it maps a tapped row back to its id.
     */
    private List<ItemShippingCompany> mItems = new ArrayList<>();
    private RequestQueue mQueue;

    public static void redirectToActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityMallChooseShippingCompany.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_choose_shipping_company);

        mQueue = Volley.newRequestQueue(this);
        // Only the single-layout constructor is used, so the row layout must itself be a TextView
        // for ArrayAdapter to put each name into it.
        mAdapter = new ArrayAdapter<>(this, R.layout.item_mall_shipping_company);

        layBack = findViewById(R.id.lay_title_back);
        lvCompany = (ListView) findViewById(R.id.lv_mall_shipping_company);
        lvCompany.setAdapter(mAdapter);
        layBack.setOnClickListener(this);
        lvCompany.setOnItemClickListener(this);

        getDataFromService();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void getDataFromService() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/refund/getShippingCompanyList",
                VolleyUtils.getBaseHttpParams(), new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // Only a cn of 0 counts as success; any other value, or a JSON parse
                            // failure, falls through to the network-error toast below.
                            if (base.cn == 0) {
                                mItems = ItemShippingCompany.parserList(base.data);
                                // Clearing first means a repeated response replaces the rows
                                // instead of adding a second copy of them.
                                mAdapter.clear();
                                for (ItemShippingCompany item : mItems) {
                                    mAdapter.add(item.name);
                                }
                                // Returning here is what keeps a successful load from reaching the
                                // error toast.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.show(R.string.toast_network_error);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemShippingCompany item = mItems.get(position);
        Intent data = new Intent();
        // These two extra keys are what the caller reads back from the result data.
        data.putExtra("intent_company_id", item.id);
        data.putExtra("intent_company_name", item.name);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

}
