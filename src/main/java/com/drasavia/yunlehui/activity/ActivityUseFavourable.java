/*
 * Shows one coupon passed in by Intent and lets the user confirm its use with a single server
 * request. redirectToActivity stores the ItemListFavourable as a Serializable extra, initVariable
 * reads it back, and bindData fills the views from it. Tapping the state area posts the coupon,
 * merchant, service and detail ids under a Volley tag. On success the state area is restyled and
 * isConfirm is set, so later taps send nothing. The progress dialog reports its dismissal to this
 * activity, which cancels any tagged request still pending.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityUseFavourable extends BaseActivity implements View.OnClickListener,DialogInterface.OnDismissListener {

    private Activity mActivity;
    /**
     * Read from the "item" extra; bindData and confirm both dereference it, so the screen must be
     * started with that extra.
     */
    private ItemListFavourable item;
    private LinearLayout layBack;
    private LinearLayout layState;
    private TextView tvMoney;
    private TextView tvType;
    private TextView tvPlace;
    private RoundedImageView imgLogo;
    private TextView tvState;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    /**
     * The item goes in under the key "item", which initVariable reads back with
     * getSerializableExtra.
     */
    public static void redirectToActivity(Context context, ItemListFavourable item) {
        Intent intent = new Intent(context, ActivityUseFavourable.class);
        intent.putExtra("item", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initVariable must come first because bindData uses item; initView sets the content view
        // before initListener and bindData touch the views.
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
        mActivity=this;
        mQueue=Volley.newRequestQueue(this);
        item= (ItemListFavourable) getIntent().getSerializableExtra("item");
    }

    private void initView() {
        setContentView(R.layout.activity_use_favourable);
        layBack = (LinearLayout) findViewById(R.id.lay_use_favourable_back);
        layState = (LinearLayout) findViewById(R.id.lay_use_favourable_state);
        tvMoney = (TextView) findViewById(R.id.tv_use_favourable_money);
        tvType = (TextView) findViewById(R.id.tv_use_favourable_type);
        tvPlace = (TextView) findViewById(R.id.tv_use_favourable_place);
        imgLogo = (RoundedImageView) findViewById(R.id.img_use_favourable_logo);
        tvState = (TextView) findViewById(R.id.tv_use_favourable_state);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layState.setOnClickListener(this);
    }

    private void bindData() {
        // Text comes straight from the coupon's fields, with no formatting.
        tvMoney.setText(item.money);
        tvPlace.setText(item.place);
        tvType.setText(item.type);
        ImageUtils.loadImage(mActivity,item.logo,imgLogo,R.drawable.default_img);
    }

    @Override
    public void onClick(View view) {
        // Compares view references rather than ids.
        if (layBack==view){
            finish();
        }else if (layState==view){
            // Once confirmed, taps on the state area are ignored; until then, each tap calls
            // confirm again.
            if (!isConfirm){
                confirm();
            }
        }
    }

    /**
     * Becomes true only when the server answers cn 0, and nothing resets it.
     */
    private boolean isConfirm=false;

    /**
     * Tag attached to the confirm request so onDismiss can cancel it by name.
     */
    private static final String CONFIRM_VOLLEYTAG = "CONFIRM_VOLLEYTAG";

    private void confirm() {
        // Created on first use and reused; passing this registers the activity as the dialog's
        // dismiss listener.
        if (dialogWait == null) {
            dialogWait = DialogUtils.createProgressDialog(this, this);
        }
        dialogWait.show();
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        // Each id is turned into a string by appending an empty string, e.g. id 12 becomes "12".
        map.put("couponsId",item.id+"");
        map.put("merchantId",item.merchantId+"");
        map.put("merchantServiceId",item.serviceId+"");
        map.put("detailedId",item.detailedId+"");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupons/use-coupons-q-r-code", map,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissing here also fires onDismiss and its cancelAll.
                        dialogWait.dismiss();
                        try{
                            ItemResponseBase base=ItemResponseBase.parserBaseResponse(response);
                            ToastUtils.show(base.message);
                            if (base.cn==0){
                                // Success switches the state area to its used background and text.
                                layState.setBackgroundResource(R.drawable.shape_use_favourable_hasused);
                                tvState.setText(R.string.have_confirm);
                                isConfirm=true;
                            }
                        }catch (JSONException json){
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                }
                , CONFIRM_VOLLEYTAG
        );

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires however the dialog closes, including when the user backs out of it while waiting.
        // Volley then delivers neither callback for a request it cancelled.
        mQueue.cancelAll(CONFIRM_VOLLEYTAG);
    }
}
