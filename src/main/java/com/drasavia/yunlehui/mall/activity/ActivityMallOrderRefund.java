/*
 * Collects a refund request for one order (refund type, amount, reason and up to five photos) and
 * posts it to the server. On confirm, the amount is checked against the order total. If photos are
 * selected, they are uploaded first through TaskUploadImages, and its listener adds the returned
 * URLs to mImageUrls and then calls commitRefundToService. Without photos, the request is posted
 * at once. The chosen refund type exists only as the enabled state of the two option views. A
 * single wait dialog is shared by the upload and the post, and dismissing it cancels the upload
 * task.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 退货退款申请
 */
public class ActivityMallOrderRefund extends BaseActivity implements
        View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Extra keys written by redirectToActivity; initVariable reads them back with 0 as the
     * default.
     */
    private static final String INTENT_ORDER_ID = "intent_order_id";
    private static final String INTENT_ORDER_AMOUNT = "intent_order_amount";

    /**
     * orderAmount becomes both the upper bound for the refund and the value shown in the amount
     * hint.
     */
    public static void redirectToActivity(Context context, int orderId, double orderAmount) {
        Intent intent = new Intent(context, ActivityMallOrderRefund.class);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.putExtra(INTENT_ORDER_AMOUNT, orderAmount);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //views
    private View layBack;
    private View layTypeMoney;
    private View ivTypeMoney;
    private View tvTypeMoney;
    private View layTypeMoneyAndGoods;
    private View ivTypeMoneyAndGoods;
    private View tvTypeMoneyAndGoods;
    private EditText etAmount;
    private EditText etReason;
    private View[] layImages;
    private ImageView[] ivs;
    private View[] ivDeletes;
    private View layConfirm;
    // variables
    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;
    private int mOrderId;
    private double mOrderAmount;
    private ArrayList<String> mSelectImages;//选择的相片的 Uri
    private ArrayList<String> mImageUrls;//有选择相片时，上传到 upyun 的返回地址
    /**
     * Matched in onActivityResult to recognise the result of the photo picker.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 1002;
    private TaskUploadImages mUploadImagesTask;
    private OnImageUploadListener mOnImageUploadListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The picker's list under "intent_images" replaces the
        // selection rather than adding to it, and the current list is passed into the picker when
        // it is opened.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_PHOTO: {
                    mSelectImages = data.getStringArrayListExtra("intent_images");
                    refreshImageList();
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_refund);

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
        mQueue = Volley.newRequestQueue(mActivity);
        mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
        mOrderAmount = getIntent().getDoubleExtra(INTENT_ORDER_AMOUNT, 0);
        mSelectImages = new ArrayList<>();
        mImageUrls = new ArrayList<>();
        mOnImageUploadListener = new OnImageUploadListener();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layTypeMoney = findViewById(R.id.lay_mall_order_refund_type_money);
        ivTypeMoney = findViewById(R.id.iv_mall_order_refund_type_money);
        tvTypeMoney = findViewById(R.id.tv_mall_order_refund_type_money);
        // A disabled option means it is chosen, since onClick disables the tapped option and
        // enables the other. The screen therefore starts with the money-only type chosen.
        ivTypeMoney.setEnabled(false);
        tvTypeMoney.setEnabled(false);
        layTypeMoneyAndGoods = findViewById(R.id.lay_mall_order_refund_type_money_and_goods);
        ivTypeMoneyAndGoods = findViewById(R.id.iv_mall_order_refund_type_money_and_goods);
        tvTypeMoneyAndGoods = findViewById(R.id.tv_mall_order_refund_type_money_and_goods);
        etAmount = (EditText) findViewById(R.id.et_mall_order_refund_amount);
        etReason = (EditText) findViewById(R.id.et_mall_order_refund_reason);
        layImages = new View[5];
        layImages[0] = findViewById(R.id.lay_mall_order_refund_image0);
        layImages[1] = findViewById(R.id.lay_mall_order_refund_image1);
        layImages[2] = findViewById(R.id.lay_mall_order_refund_image2);
        layImages[3] = findViewById(R.id.lay_mall_order_refund_image3);
        layImages[4] = findViewById(R.id.lay_mall_order_refund_image4);
        ivs = new ImageView[5];
        ivs[0] = (ImageView) findViewById(R.id.iv_mall_order_refund_image0);
        ivs[1] = (ImageView) findViewById(R.id.iv_mall_order_refund_image1);
        ivs[2] = (ImageView) findViewById(R.id.iv_mall_order_refund_image2);
        ivs[3] = (ImageView) findViewById(R.id.iv_mall_order_refund_image3);
        ivs[4] = (ImageView) findViewById(R.id.iv_mall_order_refund_image4);
        ivDeletes = new View[5];
        ivDeletes[0] = findViewById(R.id.iv_mall_order_refund_delete_image0);
        ivDeletes[1] = findViewById(R.id.iv_mall_order_refund_delete_image1);
        ivDeletes[2] = findViewById(R.id.iv_mall_order_refund_delete_image2);
        ivDeletes[3] = findViewById(R.id.iv_mall_order_refund_delete_image3);
        ivDeletes[4] = findViewById(R.id.iv_mall_order_refund_delete_image4);
        layConfirm = findViewById(R.id.tv_mall_order_refund_confirm);
        for (int i = 0; i < layImages.length; i++) {
            //利用 Layout 设置图片控件宽高
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) layImages[i].getLayoutParams();
            // Five slots share the screen width minus 18dp, less 1dp each. On a 1080px screen at
            // density 3 this gives (1080 - 54) / 5 - 3 = 205 - 3 = 202px, and the image inside is
            // 202 - 42 = 160px square.
            llp.height = (ScreenUtils.getScreenWidth(mActivity)
                    - ScreenUtils.dip2px(mActivity, 18)) / 5 - ScreenUtils.dip2px(mActivity, 1);
            layImages[i].setLayoutParams(llp);
            //图片控件宽高
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ivs[i].getLayoutParams();
            rlp.height = llp.height - ScreenUtils.dip2px(mActivity, 14);
            rlp.width = llp.height - ScreenUtils.dip2px(mActivity, 14);
            ivs[i].setLayoutParams(rlp);
        }
        // Passing this as the dismiss listener makes any dismissal of the wait dialog reach
        // onDismiss.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layTypeMoney.setOnClickListener(this);
        layTypeMoneyAndGoods.setOnClickListener(this);
        etAmount.addTextChangedListener(new OnAmountTextChangedListener());
        for (View layImage : layImages) {
            layImage.setOnClickListener(this);
        }
        for (View ivDelete : ivDeletes) {
            ivDelete.setOnClickListener(this);
        }
        layConfirm.setOnClickListener(this);
    }

    private void bindData() {
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.0 shows as 12 and 3.456
        // as 3.46, after a currency sign.
        etAmount.setHint(getString(R.string.hint_mall_order_refund_amount,
                String.format("\uffe5%s", new DecimalFormat("#.##").format(mOrderAmount))));
    }

    //刷新相片列表
    private void refreshImageList() {
        // Slots past the selection become INVISIBLE rather than GONE, so the row keeps its width.
        for (int i = 0; i < 5; i++) {
            if (i < mSelectImages.size()) {
                layImages[i].setVisibility(View.VISIBLE);
                ivs[i].setImageURI(Uri.parse(mSelectImages.get(i)));
                ivDeletes[i].setVisibility(View.VISIBLE);
            } else {
                layImages[i].setVisibility(View.INVISIBLE);
                ivs[i].setImageDrawable(null);
                ivDeletes[i].setVisibility(View.INVISIBLE);
            }
        }
        // The slot just after the last photo becomes the add button. With three photos, slot 3
        // shows the add icon. With five photos, no add slot appears.
        if (mSelectImages.size() < 5) {
            layImages[mSelectImages.size()].setVisibility(View.VISIBLE);
            ivs[mSelectImages.size()].setImageResource(R.drawable.ic_mall_order_refund_image_add);
            ivDeletes[mSelectImages.size()].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 上传图片到 UpYun
     */
    private void uploadImageToUpyun() {
        // With no photos, the upload step is skipped.
        if (mSelectImages.size() > 0) {
            dialogWait.show();
            // Clearing old URLs first keeps a retried confirm from sending the same images twice.
            mImageUrls.clear();
            mUploadImagesTask = new TaskUploadImages(mQueue);
            mUploadImagesTask.startUpload(mSelectImages,
                    "shop/refund/android/{year}{mon}/{day}/{random}{.suffix}",
                    mOnImageUploadListener);
        } else {
            commitRefundToService();
        }
    }

    /**
     * 提交退货退款申请到服务器
     */
    private void commitRefundToService() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("orderId", String.valueOf(mOrderId));
        params.put("reason", etReason.getText().toString());
        params.put("amount", etAmount.getText().toString());
        // Sends 1 when the money option is enabled, meaning money-and-goods is chosen, and 0
        // otherwise.
        params.put("type", String.valueOf(tvTypeMoney.isEnabled() ? 1 : 0));
        if (mImageUrls.size() > 0) {
            // URLs are joined with a trailing comma each, so the URLs a and b become "a,b,".
            String images = "";
            for (String imageUrl : mImageUrls) {
                images += imageUrl + ",";
            }
            params.put("images", images);
        }
        // A parsed cn of 0 counts as success and closes the screen. Any other value shows the
        // server's message. A parse failure or a network error shows the network toast, and the
        // dialog is dismissed in every case.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/refund/apply", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_mall_order_refund_success);
                                finish();
                            } else {
                                ToastUtils.show(base.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_mall_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_mall_network_error);
                    }
                });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal of the wait dialog, including those after a finished post, calls cancel on
        // the last upload task if one was created.
        if (mUploadImagesTask != null) {
            mUploadImagesTask.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layTypeMoney) {
            // Only an enabled option switches, so tapping the option that is already chosen
            // changes nothing.
            if (ivTypeMoney.isEnabled()) {
                ivTypeMoney.setEnabled(false);
                tvTypeMoney.setEnabled(false);
                ivTypeMoneyAndGoods.setEnabled(true);
                tvTypeMoneyAndGoods.setEnabled(true);
            }
        } else if (v == layTypeMoneyAndGoods) {
            if (ivTypeMoneyAndGoods.isEnabled()) {
                ivTypeMoneyAndGoods.setEnabled(false);
                tvTypeMoneyAndGoods.setEnabled(false);
                ivTypeMoney.setEnabled(true);
                tvTypeMoney.setEnabled(true);
            }
        } else if (v == layConfirm) {
            String amountString = etAmount.getText().toString();
            // An empty field or a lone "." counts as no amount.
            if (amountString.isEmpty() || amountString.equals(".")) {
                //提示输入退款金额
                ToastUtils.show(R.string.toast_mall_order_refund_upload_amount_empty);
            } else {
                // A leading dot gets a zero in front, so ".5" becomes "0.5" both in the field and
                // in what is sent.
                if (amountString.startsWith(".")) {
                    amountString = "0" + amountString;
                    etAmount.setText(amountString);
                }
                // An amount above the order total is replaced by the total in the same two-decimal
                // format. The user must then confirm again.
                if (Double.valueOf(amountString) > mOrderAmount) {
                    //退款金额不能大于订单金额
                    ToastUtils.show(R.string.toast_mall_order_refund_amount_too_much);
                    etAmount.setText(new DecimalFormat("#.##").format(mOrderAmount));
                } else if (Double.valueOf(amountString) <= 0) {
                    //提示输入退款金额
                    ToastUtils.show(R.string.toast_mall_order_refund_upload_amount_empty);
                } else {//上传图片到 UpYun
                    uploadImageToUpyun();
                }
            }
        } else {
            // Tapping a filled slot opens the viewer with a "uri:" prefix. Tapping the add slot,
            // whose index equals the selection size, opens the picker with the current list and a
            // limit of 5.
            for (int i = 0; i < layImages.length; i++) {
                //点击相片
                if (v == layImages[i]) {
                    if (i < mSelectImages.size()) {//查看大图
                        ActivityImageViewer.redirectToActivity(mActivity, "uri:" + mSelectImages.get(i));
                    } else if (i == mSelectImages.size()) {//选择相片
                        SelectPhotoActivity.redirectToActivity(
                                this,
                                mSelectImages,
                                5, REQUEST_CODE_SELECT_PHOTO);
                    }
                    break;
                }
            }
            for (int i = 0; i < ivDeletes.length; i++) {
                //删除相片
                if (v == ivDeletes[i]) {
                    // Delete buttons are visible only on filled slots, so i is within the list.
                    // Removing an entry shifts the later photos down one slot, and
                    // refreshImageList redraws them.
                    mSelectImages.remove(i);
                    refreshImageList();
                    break;
                }
            }
        }
    }

    /**
     * Attached to the amount field in initListener. Its three callbacks have empty bodies, so
     * typing causes no side effects here.
     */
    class OnAmountTextChangedListener implements TextWatcher {

        private String mLastString = "";
        private int mOldSelection;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * 图片上传状态监听
     */
    private class OnImageUploadListener implements TaskUploadImages.OnUploadImagesListener {
        /**
         * The policy and signature are not used here; the upload task receives them through this
         * callback.
         */
        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            // Failing to fetch upload credentials ends the attempt. Dismissing the dialog here
            // also reaches onDismiss.
            ToastUtils.show(R.string.toast_mall_order_refund_upload_image_fail);
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int size, int index, String url) {

        }

        @Override
        public void onSuccess(List<String> imageUrls) {
            // All returned URLs are collected before the refund is posted, so the post carries
            // every uploaded image.
            mImageUrls.addAll(imageUrls);
            commitRefundToService();
        }

        @Override
        public void onUploadImageError(String message) {
            // An upload error shows a toast and closes the wait dialog, which also leads onDismiss
            // to cancel the task.
            ToastUtils.show(R.string.toast_mall_order_refund_upload_image_fail);
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {
            // Reached after cancel, for example when onDismiss cancels the task; only a toast is
            // shown.
            ToastUtils.show(R.string.toast_mall_order_refund_upload_cancel_success);
        }
    }

}
