/*
 * Shows the current user's profile (avatar, nickname, full name, phone, address and gender) and
 * sends each tappable row to a single-field settings screen. Views and click listeners are set up
 * once in onCreate, but the data is reread from SPUtils on every onResume, so edits made on the
 * settings screen appear when the user returns. A Volley queue created for this screen loads the
 * avatar and is stopped when the screen is destroyed.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

public class ActivityEditInfo extends BaseActivity implements View.OnClickListener {

    private LinearLayout layBack, layHead, layNick, laySex, layName, layAddr;
    private RoundedImageView imgHead;
    private TextView tvNick, tvName, tvSex, tvPhone, tvAddr;
    /**
     * Owned by this screen: created in initVariable and stopped in onDestroy.
     */
    private RequestQueue mQueue;
    private ItemUser user;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEditInfo.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initView must set the layout and find the rows before initListener
        // attaches click handlers to them.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before super.onDestroy so its dispatchers do not keep running after
        // the screen is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mQueue = Volley.newRequestQueue(this);
    }

    private void initView() {
        setContentView(R.layout.activity_edit_info);
        layBack = (LinearLayout) findViewById(R.id.lay_edit_info_back);
        layHead = (LinearLayout) findViewById(R.id.lay_edit_info_head);
        layNick = (LinearLayout) findViewById(R.id.lay_edit_info_nick);
        laySex = (LinearLayout) findViewById(R.id.lay_edit_info_sex);
        layName = (LinearLayout) findViewById(R.id.lay_edit_info_name);
        layAddr = (LinearLayout) findViewById(R.id.lay_edit_info_addr);
        imgHead = (RoundedImageView) findViewById(R.id.img_edit_info_head);
        tvNick = (TextView) findViewById(R.id.tv_edit_info_nick);
        tvName = (TextView) findViewById(R.id.tv_edit_info_name);
        tvSex = (TextView) findViewById(R.id.tv_edit_info_sex);
        tvPhone = (TextView) findViewById(R.id.tv_edit_info_phone);
        tvAddr = (TextView) findViewById(R.id.tv_edit_info_addr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindData();
    }

    private void initListener() {
        layAddr.setOnClickListener(this);
        layBack.setOnClickListener(this);
        layHead.setOnClickListener(this);
        layNick.setOnClickListener(this);
        laySex.setOnClickListener(this);
        layName.setOnClickListener(this);
    }

    private void bindData() {
        // user is replaced on every resume; if getCurrentUser returned null, the field reads below
        // would throw NullPointerException.
        user = SPUtils.getInstance().getCurrentUser();
        VolleyUtils.loadImage(mQueue, user.avatar, imgHead, R.drawable.default_img);
        tvNick.setText(user.name);
        tvName.setText(user.fullName);
        tvPhone.setText(user.phone);
        tvAddr.setText(user.address);
        // Only gender 1 shows the male label; 0 or any other value shows the female label.
        if (user.gender == 1) {
            tvSex.setText(R.string.txt_sex_man);
        } else {
            tvSex.setText(R.string.txt_sex_woman);
        }
    }

    @Override
    public void onClick(View view) {
        // Each row passes a fixed code to ActivityUserProfileSingleSetting: head 4, nick 1, sex 0,
        // name 2, address 3. The phone row has no listener, so it is read-only on this screen.
        switch (view.getId()) {
            case R.id.lay_edit_info_back:
                finish();
                break;
            case R.id.lay_edit_info_head:
                ActivityUserProfileSingleSetting.redirectToActivity(this, 4);
                break;
            case R.id.lay_edit_info_nick:
                ActivityUserProfileSingleSetting.redirectToActivity(this, 1);
                break;
            case R.id.lay_edit_info_sex:
                ActivityUserProfileSingleSetting.redirectToActivity(this, 0);
                break;
            case R.id.lay_edit_info_name:
                ActivityUserProfileSingleSetting.redirectToActivity(this, 2);
                break;
            case R.id.lay_edit_info_addr:
                ActivityUserProfileSingleSetting.redirectToActivity(this, 3);
                break;
        }
    }
}
