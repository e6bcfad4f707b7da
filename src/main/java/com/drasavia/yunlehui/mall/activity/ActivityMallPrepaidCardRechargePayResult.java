/*
 * Shows the outcome of a prepaid-card recharge payment in one of three modes (success, failure or
 * gift), which the launching intent chooses. Each static redirect method packs the mode and the
 * recharge item into the intent, and onCreate reads them back in initVariable. It then looks up
 * views, wires clicks, and lets bindData switch panels. When the item offers a gift, the gift
 * button opens the address list for a result. A confirmed address is posted to the server with the
 * recharge record id, and the returned order id switches the screen to the gift panel and later
 * opens that order's details.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemAddress;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRechargePay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallPrepaidCardRechargePayResult extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared by the redirect methods and initVariable; INTENT_ITEM is also the
     * key read from the address picker's result.
     */
    private static final String INTENT_TYPE = "intent_type";
    private static final String INTENT_ITEM = "intent_item";
    private Activity mActivity;
    private View layBack;
    private TextView tvTitle;
    private View tvTitleDone;
    private View laySuccess;
    private TextView tvAmount;
    private View tvBackRecharge;
    private View layGetGift;
    private ImageView ivGetGift;
    private View tvGetGift;
    private View layFail;
    private View tvBackToPay;
    private View layGift;
    private View tvGiftOrder;
    private Type mType;
    private ItemPrepaidCardRechargePay mItem;
    private RequestQueue mQueue;
    private Dialog dialogWait;
    /**
     * Set only after the server creates a gift order; stays 0 until then.
     */
    private int mOrderId;
    private final int REQUEST_CODE_GET_ADDRESS = 4;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity context, such as the application
     * context.
     */
    public static void redirectToActivitySuccess(Context context, ItemPrepaidCardRechargePay item) {
        Intent intent = new Intent(context, ActivityMallPrepaidCardRechargePayResult.class);
        intent.putExtra(INTENT_TYPE, Type.Success);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityFail(Context context, ItemPrepaidCardRechargePay item) {
        Intent intent = new Intent(context, ActivityMallPrepaidCardRechargePayResult.class);
        intent.putExtra(INTENT_TYPE, Type.fail);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Gift mode reuses the success layout but hides the back-to-recharge button in bindData.
     */
    public static void redirectToActivityGetGift(Context context, ItemPrepaidCardRechargePay item) {
        Intent intent = new Intent(context, ActivityMallPrepaidCardRechargePayResult.class);
        intent.putExtra(INTENT_TYPE, Type.Gift);
        intent.putExtra(INTENT_ITEM, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the address picker is handled; a cancelled pick leaves the
        // screen unchanged.
        if (requestCode == REQUEST_CODE_GET_ADDRESS && resultCode == RESULT_OK) {
            final ItemAddress addressItem = (ItemAddress) data.getSerializableExtra(INTENT_ITEM);
            // The dialog shows the full chosen address, and only onConfirm sends the gift order,
            // so cancelling sends nothing.
            DialogUtils.createConfirmDialogWithTitle(mActivity, getString(R.string.txt_mall_prepaid_card_recharge_pay_result_get_gift_dialog_title), getString(R.string.txt_mall_prepaid_card_recharge_pay_result_get_gift_dialog_content, addressItem.getFullAddress()), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onConfirm() {
                    commitGetGiftDataToService(addressItem.id);
                }

                @Override
                public void onCancel() {

                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_prepaid_card_recharge_pay_result);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stopping the queue halts its dispatchers, so no further requests from this screen
            // are sent after it is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // If the mode extra is absent, mType is null, and bindData falls into its failure branch.
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        mItem = (ItemPrepaidCardRechargePay) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleDone = findViewById(R.id.tv_title_done);
        laySuccess = findViewById(R.id.lay_mall_pay_result_success);
        tvAmount = (TextView) findViewById(R.id.tv_mall_pay_result_amount);
        tvBackRecharge = findViewById(R.id.tv_mall_pay_result_back_to_recharge);
        layGetGift = findViewById(R.id.lay_mall_pay_result_get_gift);
        ivGetGift = (ImageView) findViewById(R.id.iv_mall_pay_result_get_gift);
        tvGetGift = findViewById(R.id.tv_mall_pay_result_get_gift);
        layFail = findViewById(R.id.lay_mall_pay_result_fail);
        tvBackToPay = findViewById(R.id.tv_mall_pay_result_back_to_pay);
        layGift = findViewById(R.id.lay_mall_pay_result_gift);
        tvGiftOrder = findViewById(R.id.tv_mall_pay_result_gift_order);

        // Created once here and reused; commitGetGiftDataToService's callbacks dismiss it on both
        // success and error.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvTitleDone.setOnClickListener(this);
        tvBackRecharge.setOnClickListener(this);
        tvGetGift.setOnClickListener(this);
        tvBackToPay.setOnClickListener(this);
        tvGiftOrder.setOnClickListener(this);
    }

    private void bindData() {
        // Success and Gift share the success panel; only the back-to-recharge button differs
        // between them.
        if (mType == Type.Success || mType == Type.Gift) {
            layBack.setVisibility(View.INVISIBLE);
            tvTitle.setText(R.string.txt_mall_prepaid_card_recharge_pay_result_success);
            tvTitleDone.setVisibility(View.VISIBLE);
            laySuccess.setVisibility(View.VISIBLE);
            layFail.setVisibility(View.GONE);
            layGift.setVisibility(View.GONE);
            // "#.##" keeps at most two decimals and drops trailing zeros, so an amount of 100.0
            // shows as "100元" and 49.9 as "49.9元".
            tvAmount.setText(String.format("%s元", new DecimalFormat("#.##").format(mItem.amount)));
            // Only items whose type is 1 offer a gift, so only they show the gift image and
            // button.
            if (mItem.type == 1) {
                layGetGift.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(mActivity, mItem.image, ivGetGift, 0);
                ViewGroup.LayoutParams lp = ivGetGift.getLayoutParams();
                // The image height is half the screen width minus 10dp; on a 1080px-wide screen at
                // density 3 that is 540 - 30 = 510px.
                lp.height = ScreenUtils.getScreenWidth(mActivity) / 2 - ScreenUtils.dip2px(mActivity, 10.0F);
                ivGetGift.setLayoutParams(lp);
            } else {
                layGetGift.setVisibility(View.GONE);
            }
            if (mType == Type.Gift) {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift.
                tvBackRecharge.setVisibility(View.INVISIBLE);
            } else {
                tvBackRecharge.setVisibility(View.VISIBLE);
            }
        } else {
            // Failure mode shows the back arrow, hides the done button and shows only the fail
            // panel.
            layBack.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.txt_mall_prepaid_card_recharge_pay_result_fail);
            tvTitleDone.setVisibility(View.INVISIBLE);
            laySuccess.setVisibility(View.GONE);
            layFail.setVisibility(View.VISIBLE);
            layGift.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the chosen address id and the recharge record id (mItem.id) to create the gift order.
     */
    private void commitGetGiftDataToService(int addressId) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("addressId", String.valueOf(addressId));
        params.put("recordId", String.valueOf(mItem.id));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/order/create", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 means success. Any other value toasts the server's message and
                    // leaves the success panel showing, so the user can try again.
                    if (base.cn == 0) {
                        // The order id is kept so the gift-order button can open that order's
                        // details.
                        mOrderId = JsonParserBase.getInt(base.data, "orderId");
                        getGiftSuccess();
                    } else {
                        ToastUtils.show(base.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_mall_prepaid_card_recharge_pay_result_get_gift_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_mall_prepaid_card_recharge_pay_result_get_gift_fail);
            }
        });
    }

    private void getGiftSuccess() {
        // Swaps the success panel for the gift panel; the result mode itself is not changed.
        laySuccess.setVisibility(View.GONE);
        layGift.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.txt_mall_prepaid_card_recharge_pay_result_get_gift_success);
    }

    @Override
    public void onClick(View v) {
        // Back and done both simply close the screen.
        if (v == layBack || v == tvTitleDone) {
            finish();
        } else if (v == tvBackRecharge) {
            finish();
        } else if (v == tvGetGift) {
            // The picker's result arrives in onActivityResult under REQUEST_CODE_GET_ADDRESS.
            ActivityMallAddressList.redirectToActivityCheckout(mActivity, -1, REQUEST_CODE_GET_ADDRESS);
        } else if (v == tvBackToPay) {
            // Reopens the payment screen with the same item, then closes this one so it does not
            // stay on the back stack.
            ActivityMallPrepaidCardRechargePay.redirectToActivity(mActivity, mItem);
            finish();
        } else if (v == tvGiftOrder) {
            // Opens the details for mOrderId, which holds the id from the last successful gift
            // order, or 0 if none was created.
            ActivityMallOrderDetail.redirectToActivity(mActivity, mOrderId);
            finish();
        }
    }

    /**
     * Java enums are Serializable, which lets the mode travel through the intent as an extra.
     */
    private enum Type {
        Success, fail, Gift
    }
}
