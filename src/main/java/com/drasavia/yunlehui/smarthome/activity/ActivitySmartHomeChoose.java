/*
 * Shows a two-option chooser screen: one option closes it and disconnects the smart-home message
 * client, the other opens the switch center control screen and closes this one. onCreate inflates
 * the layout, looks up both option views, then registers this activity as their click listener, so
 * the lookups must come first.
 */
package com.drasavia.yunlehui.smarthome.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;

public class ActivitySmartHomeChoose extends BaseActivity implements View.OnClickListener {
    private Activity Mactivity;

    private LinearLayout smart_home_choose;//跳转到主页
    private LinearLayout choose_smart_home;//跳转到智能家居


    /**
     * 跳转到当前Activity
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySmartHomeChoose.class);
        // NEW_TASK lets callers start this screen from a non-activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_choose);
        initView();
        listenner();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Kept as the Context handed to the next screen's launcher.
        Mactivity = this;
        smart_home_choose = (LinearLayout) findViewById(R.id.smart_home_choose);
        choose_smart_home = (LinearLayout) findViewById(R.id.choose_smart_home);
    }

    /**
     * 添加监听事件
     */
    private void listenner() {
        smart_home_choose.setOnClickListener(this);
        choose_smart_home.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.smart_home_choose:
                // finish only schedules closing, so the disconnect below still runs.
                finish();
                SmartHomeMsgUtils.getInstance().disConnectClient();
                break;

            case R.id.choose_smart_home:
                // The next screen starts before this one finishes.
                ActivitySmartHomeSwitchCenterControl.redirectToActivity(Mactivity);
                finish();
                break;

            default:
                break;
        }
    }
}
