/*
 * Shows whether a door opened, chosen by the result extra, and on success an optional discount
 * offer. Extras are read in initVariable and views are found in initView. bindData then switches
 * between the success and failure panels and fills the offer card only when an offer item was
 * passed. Tapping back closes the page, retry opens the scanner again, and the offer opens its
 * detail page; the last two also finish this page.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.tools.ImageUtils;

/**
 * 开门结果页面.
 */
public class ActivityKeysDoorOpenResult extends BaseActivity implements View.OnClickListener {
    /**
     * Extra keys filled by redirectToActivity and read back in initVariable.
     */
    private final static String INTENT_RESULT = "result";
    private final static String INTENT_FAIL_MESSAGE = "failmessage";
    private final static String INTENT_FAV_DATA = "data";

    private Activity mActivity;

    private LinearLayout layBack, laySuccess, layFail, layTry, layFavourable;
    private ImageView imgLogo;
    private TextView tvMoney, tvType, tvPlace, tvHint;
    private RelativeLayout layNoFavourable;

    private ItemListFavourable data;

    /**
     * 结果:成功
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * 结果:失败
     */
    public static final int RESULT_FAIL = 1;

    private int result;
    private String failMessage;

    /**
     * 页面跳转.
     *
     * @param context
     */
    public static void redirectToActivity(Context context, int result, String failMessage, ItemListFavourable item) {
        Intent intent = new Intent(context, ActivityKeysDoorOpenResult.class);
        intent.putExtra(INTENT_RESULT, result);
        intent.putExtra(INTENT_FAIL_MESSAGE, failMessage);
        intent.putExtra(INTENT_FAV_DATA, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;

        // A missing result extra counts as success.
        result = getIntent().getIntExtra(INTENT_RESULT, RESULT_SUCCESS);
        failMessage = getIntent().getStringExtra(INTENT_FAIL_MESSAGE);
        data = (ItemListFavourable) getIntent().getSerializableExtra(INTENT_FAV_DATA);
    }

    private void initView() {
        // The content view is set here rather than in onCreate, so it must run before any
        // findViewById below.
        setContentView(R.layout.activity_keys_open_door);
        layBack = (LinearLayout) findViewById(R.id.lay_open_door_back);
        laySuccess = (LinearLayout) findViewById(R.id.lay_open_door_success);
        layFail = (LinearLayout) findViewById(R.id.lay_open_door_fail);
        layTry = (LinearLayout) findViewById(R.id.lay_open_door_try);
        tvHint = (TextView) findViewById(R.id.tv_open_door_hint);

        layFavourable = (LinearLayout) findViewById(R.id.lay_open_door_favourable_detail);
        imgLogo = (ImageView) findViewById(R.id.iv_item_favourable_logo);
        tvMoney = (TextView) findViewById(R.id.tv_item_favourable_money);
        tvType = (TextView) findViewById(R.id.tv_item_favourable_type);
        tvPlace = (TextView) findViewById(R.id.tv_item_favourable_place);

        layNoFavourable = (RelativeLayout) findViewById(R.id.lay_open_door_no_favourable);
    }

    private void initListener() {
        layTry.setOnClickListener(this);
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        // Any result other than RESULT_SUCCESS shows the failure panel with failMessage as its
        // hint.
        if (result == RESULT_SUCCESS) {
            //成功
            laySuccess.setVisibility(View.VISIBLE);
            layFail.setVisibility(View.GONE);

            if (data != null) {
                //有折扣
                layFavourable.setVisibility(View.VISIBLE);
                layNoFavourable.setVisibility(View.GONE);

                layFavourable.setBackgroundColor(Color.WHITE);

                tvMoney.setText(data.money);
                tvPlace.setText(data.place);
                tvType.setText(data.type);
                ImageUtils.loadImage(mActivity, data.logo, imgLogo, R.drawable.default_img);

                // The offer card gets its click listener only here, so onClick reaches its offer
                // branch only when data is non-null.
                layFavourable.setOnClickListener(this);
            } else {
                //无折扣
                layFavourable.setVisibility(View.GONE);
                layNoFavourable.setVisibility(View.VISIBLE);
            }
        } else {
            tvHint.setText(failMessage);
            laySuccess.setVisibility(View.GONE);
            layFail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (layBack == v) {
            finish();
        } else if (layTry == v) {
            //重试
            ActivityScanner.redirectToActivity(mActivity);
            // Finishing after opening the scanner keeps this result page from staying behind the
            // new scan.
            finish();
        } else if (layFavourable == v) {
            ActivityFavourableDetail.redirectToActivity(mActivity, data, data.merchantId, data.serviceId);
            finish();
        }
    }
}
