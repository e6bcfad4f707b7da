/*
 * Runs the smart-home screen, which puts three tab fragments (control, scene, alarm) in one
 * container and switches between them by hiding and showing. onCreate sets up fragments, views and
 * listeners, then registers this activity with the SmartHomeMsgUtils singleton before starting its
 * client with the password from the intent. Received messages lose their trailing timestamp and
 * device id and then go to the control and scene fragments. Connection loss and controller loss
 * open dialogs on the UI thread that either reconnect or open the controller-switching screen.
 */
package com.drasavia.yunlehui.smarthome.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.smarthome.fragment.FragmentSmartHomeAlarm;
import com.drasavia.yunlehui.smarthome.fragment.FragmentSmartHomeControl;
import com.drasavia.yunlehui.smarthome.fragment.FragmentSmartHomeScene;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;
import com.drasavia.yunlehui.tools.DialogUtils;

/**
 * 智能家居页面，包含控制、场景、报警三个子页面
 */
public class ActivitySmartHome extends BaseActivity implements View.OnClickListener, SmartHomeMsgUtils.OnReceiveSubscribeMsg {

    /**
     * Key of the intent extra that holds the password passed to initClient.
     */
    public static final String INTENT_MQTT_PASSWORD = "intent_item";// 智能家居的密码

    /**
     * Marker string given to the fragments' handServerResponse when the connection drops.
     */
    public static final String MSG_CONNECT_LOST = "msg_connect_lost";

    /**
     * Each index matches the tab position used by showFragment and the fragment tag
     * "smart_home_<index>".
     */
    private Fragment mFragments[]; // 0 FragmentSmartHomeControl 1 FragmentSmartHomeScene 2 FragmentSmartHomeAlarm
    private FragmentManager mFragmentManager;
    /**
     * Nothing in this class assigns it, so it stays 0 and bindData opens the control tab.
     */
    private int mCurrentPape;
    private View layBack;
    private TextView tvControl;
    private TextView tvScene;
    private TextView tvAlarm;

    private Activity mActivity;
    private LinearLayout lySwitch;// 切换中控

    private String mMqttPassword;

    /**
     * Opens this screen with the password as an extra. FLAG_ACTIVITY_NEW_TASK is set on the
     * intent.
     */
    public static void redirectToActivity(Activity activity, String mqqttPassword) {
        Intent intent = new Intent(activity, ActivitySmartHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_MQTT_PASSWORD, mqqttPassword);
        activity.startActivity(intent);
    }

    public static void AlertToActivity(Activity activity, String mqqttPassword) {
        Intent intent = new Intent(activity, ActivitySmartHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_MQTT_PASSWORD, mqqttPassword);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home);

        // The order matters: listeners need the views from initView, and bindData's showFragment
        // needs both the views and mFragments.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mFragmentManager = getSupportFragmentManager();
        mFragments = new Fragment[3];
        // After a recreation the FragmentManager restores fragments under their tags. Looking them
        // up first keeps a second copy from being added to the container.
        mFragments[0] = mFragmentManager.findFragmentByTag("smart_home_0");
        mFragments[1] = mFragmentManager.findFragmentByTag("smart_home_1");
        mFragments[2] = mFragmentManager.findFragmentByTag("smart_home_2");

        if (mFragments[0] == null) {
            mFragments[0] = new FragmentSmartHomeControl();
            mFragmentManager.beginTransaction().add(R.id.lay_smart_home_content, mFragments[0], "smart_home_0").commitAllowingStateLoss();
        }
        if (mFragments[1] == null) {
            mFragments[1] = new FragmentSmartHomeScene();
            mFragmentManager.beginTransaction().add(R.id.lay_smart_home_content, mFragments[1], "smart_home_1").commitAllowingStateLoss();
        }
        if (mFragments[2] == null) {
            mFragments[2] = new FragmentSmartHomeAlarm();
            mFragmentManager.beginTransaction().add(R.id.lay_smart_home_content, mFragments[2], "smart_home_2").commitAllowingStateLoss();
        }

        mMqttPassword = getIntent().getStringExtra(INTENT_MQTT_PASSWORD);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvControl = (TextView) findViewById(R.id.tv_smart_home_control);
        tvScene = (TextView) findViewById(R.id.tv_smart_home_scene);
        tvAlarm = (TextView) findViewById(R.id.tv_smart_home_alarm);
        lySwitch = (LinearLayout) findViewById(R.id.ly_switch);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvControl.setOnClickListener(this);
        tvScene.setOnClickListener(this);
        tvAlarm.setOnClickListener(this);
        lySwitch.setOnClickListener(this);

        // Registers before bindData calls initClient, so callbacks from the client reach this
        // activity.
        SmartHomeMsgUtils.getInstance().setControlAndScenePageListener(this);
    }

    private void bindData() {
        SmartHomeMsgUtils.getInstance().initClient(mMqttPassword);        
        showFragment(mCurrentPape);
    }

    /**
     * Sets the selected state of the three tab labels, hides every fragment, then shows the chosen
     * one. Each change is its own transaction, committed in that order.
     */
    public void showFragment(int position) {
        tvControl.setSelected(position == 0);
        tvScene.setSelected(position == 1);
        tvAlarm.setSelected(position == 2);
        for (Fragment fragment : mFragments) {
            mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        mFragmentManager.beginTransaction().show(mFragments[position]).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            SmartHomeMsgUtils.getInstance().disConnectClient();
            finish();
        } else if (v == tvControl) {
            showFragment(0);
        } else if (v == tvScene) {
            // Showing the scene tab also asks the scene fragment to call delayPostSceneOrder.
            showFragment(1);
            ((FragmentSmartHomeScene) mFragments[1]).delayPostSceneOrder();
        } else if (v == tvAlarm) {
            showFragment(2);
        } else if (v == lySwitch) {
            // Opens the controller-switching screen and closes this one. The client is not
            // disconnected on this path.
            ActivitySmartHomeSwitchCenterControl.redirectToSwitchControlActivity(mActivity);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Disconnects the client when the screen is left with the back key, the same as the title
        // back button.
        SmartHomeMsgUtils.getInstance().disConnectClient();
        finish();
    }

    /**
     * The fragments are told on the calling thread. The dialog is posted with runOnUiThread so it
     * can be built even when this callback runs off the UI thread.
     */
    @Override
    public void connectLost(String respone) {
        ((FragmentSmartHomeControl) mFragments[0]).handServerResponse(MSG_CONNECT_LOST);
        ((FragmentSmartHomeScene) mFragments[1]).handServerResponse(MSG_CONNECT_LOST);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // 网络断开是提示你的手机迷路了
        DialogUtils.createConfirmDialogWithTitle(mActivity, null, "你的手机迷路了", "连接", "确定", new DialogUtils.OnDialogButtonClickListener() {

            // The "连接" button reconnects the same client. The other button opens the
            // controller-switching screen without closing this one.
            @Override
            public void onConfirm() {
                SmartHomeMsgUtils.getInstance().reconnectClient();
            }

            @Override
            public void onCancel() {
                ActivitySmartHomeSwitchCenterControl.redirectToActivity(mActivity);
            }
        }).show();
            }
        });
    }

    /**
     * Unlike connectLost, this only raises a dialog and does not notify the fragments.
     */
    @Override
    public void controlLost(String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        DialogUtils.createAlertDialogWithTitle(mActivity, null, "你的中控不见了", new DialogUtils.OnDialogButtonClickListener() {

            @Override
            public void onConfirm() {
                SmartHomeMsgUtils.getInstance().reconnectClient();
            }

            @Override
            public void onCancel() {
                // Starts the switching screen from the application context rather than from the
                // activity.
                ActivitySmartHomeSwitchCenterControl.redirectToActivity(getApplicationContext());
            }
        }).show();
            }
        });
    }

    @Override
    public void deliveryResult(boolean isDeliverySuccess) {
    }

    /**
     * Strips the routing suffix before handing the message on. For "ON#dev1#1700000000000" the
     * split gives 3 parts. The 13-character last part is taken as a millisecond timestamp and
     * removed, leaving "ON#dev1". The third-from-last check then removes "#dev1", leaving "ON".
     */
    @Override
    public void receiveSubscribeMsgSuccess(String respone) {
        String[] sharpSplit = respone.split("#");
        if (sharpSplit.length > 1) {
            String timeStamp = sharpSplit[sharpSplit.length - 1];
            if (timeStamp.length() == 13) {
                // Drops the message when its timestamp is more than one hour (3,600,000 ms) old. A
                // 13-character part that is not numeric makes Long.parseLong throw.
                if (Long.parseLong(timeStamp) + 3600000 < System.currentTimeMillis()) {
                    return;
                }
                // Removes the timestamp plus its '#' separator from the end.
                respone = respone.substring(0, respone.length() - timeStamp.length() - 1);
            }
            if (sharpSplit.length > 2) {
                // The device id is the second-to-last part, and it is removed together with its
                // '#' separator.
                String deviceId = sharpSplit[sharpSplit.length - 2];
                respone = respone.substring(0, respone.length() - deviceId.length() - 1);
            }
        }
        ((FragmentSmartHomeControl) mFragments[0]).handServerResponse(respone);
        ((FragmentSmartHomeScene) mFragments[1]).handServerResponse(respone);
    }
}
