/*
 * Lets the user request an extra price-difference payment for a mall order. The screen is started
 * with an order through redirectToActivity. onCreate loads that order, binds the views and fills
 * the record list from the order's priceDifferenceRecords. Tapping pay checks the amount and the
 * reason, showing a toast on the first failure. Otherwise it passes the order, amount and reason
 * to ActivityMallPay and closes this screen.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.adapter.AdapterMallOrderPriceDifferenceRecordList;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.mall.entity.ItemOrderPriceDifference;
import com.drasavia.yunlehui.utils.ToastUtils;

public class ActivityMallOrderPriceDifference extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";

    /**
     * The order travels as a Serializable extra under INTENT_ITEM, and FLAG_ACTIVITY_NEW_TASK lets
     * a non-Activity context start the screen.
     */
    public static void redirectToActivity(Context context, ItemOrder item) {
        Intent intent = new Intent(context, ActivityMallOrderPriceDifference.class);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //views
    private View layBack;
    private EditText etAmount;
    private EditText etReason;
    private View tvPay;
    private ListView lvRecord;
    //variables
    private Activity mActivity;
    private AdapterMallOrderPriceDifferenceRecordList mAdapter;
    private ItemOrder mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_price_difference);

        // Order matters: initVariable builds the adapter that initView attaches to the list, and
        // it loads mItem, which bindData reads.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mAdapter = new AdapterMallOrderPriceDifferenceRecordList(mActivity);
        mItem = (ItemOrder) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etAmount = (EditText) findViewById(R.id.et_mall_order_price_difference_amount);
        etReason = (EditText) findViewById(R.id.et_mall_order_price_difference_reason);
        tvPay = findViewById(R.id.tv_mall_order_price_difference_pay);
        lvRecord = (ListView) findViewById(R.id.lv_mall_order_price_difference_record);
        lvRecord.setAdapter(mAdapter);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvPay.setOnClickListener(this);
    }

    private void bindData() {
        //记录为空时放入一条空记录
        if (mItem.priceDifferenceRecords.size() == 0) {
            // The placeholder is added to mItem's own list, so it is also part of the order later
            // handed to ActivityMallPay.
            mItem.priceDifferenceRecords.add(new ItemOrderPriceDifference());
        }
        mAdapter.notifyDataSetChanged(mItem.priceDifferenceRecords);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvPay) {
            String amountStr = etAmount.getText().toString();
            // A lone "." is rejected here because Double.parseDouble would throw a
            // NumberFormatException on it.
            if (TextUtils.isEmpty(amountStr) || amountStr.equals(".")) {
                ToastUtils.show(R.string.toast_mall_order_price_diff_amount_error);
            } else {
                double amount = Double.parseDouble(etAmount.getText().toString());
                // Positive amounts below 0.01, such as 0.005, are rejected along with zero.
                if (amount < 0.01) {
                    ToastUtils.show(R.string.toast_mall_order_price_diff_amount_error);
                } else {
                    String reason = etReason.getText().toString();
                    if (TextUtils.isEmpty(reason)) {
                        ToastUtils.show(R.string.toast_mall_order_price_diff_reason_error);
                    } else {
                        ActivityMallPay.redirectToActivityPriceDifference(mActivity, mItem, amount, reason);
                        // Finishing removes this screen from the back stack, so going back from
                        // the pay screen skips it.
                        finish();
                    }
                }
            }
        }
    }
}
