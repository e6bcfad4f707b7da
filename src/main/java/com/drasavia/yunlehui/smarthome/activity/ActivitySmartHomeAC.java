/*
 * Shows and controls one air conditioner, built from the serialized device passed in the launching
 * intent. Its temperature, mode, wind speed, wind direction and power state are copied into a map,
 * and that map, not the int fields, is what the screen reads and changes. Each control click works
 * out the next value, stores it in the map, and publishes an MQTT command for the device through
 * SmartHomeMsgUtils on the current center control's publish topic. After each handled click,
 * choosestate redraws the temperature text and the three icons from the map. A timestamp shared by
 * onClick and postAcdata drops repeated commands sent less than 1000 ms apart.
 */
package com.drasavia.yunlehui.smarthome.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDeviceOrder;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivitySmartHomeAC extends BaseActivity implements View.OnClickListener {
    /**
     * The extra key is "intent_item". redirectToActivity does not put this extra, so when the
     * screen is opened that way the value read in onCreate is null.
     */
    public static final String INTENT_MQTT_PASSWORD = "intent_item";  // 传给Activity的MQTT串码
    private Activity mActivity;

    private View layBack;                           // 标题"返回"

    private RequestQueue mQueue;                    // 网络请求队列
    private LinearLayout smart_home_ac_pattern;     // 模式
    private LinearLayout smart_home_ac_wind_speed;  //风速
    private LinearLayout smart_home_ac_wind_orientation;   //风向
    private LinearLayout lay_smart_home_ac_bg;   //空调背景
    private ImageView smart_home_ac_pattern_pic;     // 模式图标页
    private ImageView smart_home_ac_wind_speed_pic; // 风速图标页
    private ImageView smart_home_ac_wind_orientation_pic; // 风向图标页
    private ImageButton smart_home_air_condition_on;// 空调开关图标页
    private ImageButton smart_home_air_condition_off;// 空调开关图标页
    private ImageView smart_home_air_condition_btn_add; //空调温度加
    private ImageView smart_home_air_condition_btn_subtract;//空调温度减少
    private int tempvalue;          //温度
    private int controlmode;       //模式
    private int winmode;       //风速
    private int winddir;       //风向
    private TextView smat_home_ac_temperature;  // 空调温度值显示
    /**
     * Holds the live values under the keys "tempvalue", "controlmode", "winmode", "winddir" and
     * "deviceState". onCreate fills every key before choosestate runs; a missing key would reach
     * Integer.parseInt as "null" and throw.
     */
    private Map<String, Object> map = new LinkedHashMap<>();   //数据集合
    private int clicktime = 0;
    private String mMqttPassword;

    private ItemSmartHomeDevice.DeviceState deviceState; //开关状态

    private ItemSmartHomeDevice acdata;             //空调数据结构

    // 空调开关
    public static final int AIRCONDITION_PRESSKEY_POWER = 1;
    // 空调模式
    public static final int AIRCONDITION_PRESSKEY_CONTROLMODE = 2;
    // 空调风速
    public static final int AIRCONDITION_PRESSKEY_WINDMODE = 3;
    // 空调风向
    public static final int AIRCONDITION_PRESSKEY_WINDDIR = 4;
    // 空调风向自动
    public static final int AIRCONDITION_PRESSKEY_WINDDIRAUTO = 5;
    // 空调温度+
    public static final int AIRCONDITION_PRESSKEY_TEMPPLUS = 6;
    // 空调温度-
    public static final int AIRCONDITION_PRESSKEY_TEMPMINUS = 7;

    private int state = 0;
    /**
     * Time in milliseconds of the last published command. postAcdata writes it, and onClick reads
     * it to ignore non-back clicks for 1000 ms afterwards.
     */
    private long mCliclSwitchTime;

    /**
     * 跳转到当前Activity
     */
    public static void redirectToActivity(Context context, ItemSmartHomeDevice item) {
        Intent intent = new Intent(context, ActivitySmartHomeAC.class);
        intent.putExtra("item", item);
        // The device is read back with getSerializableExtra under "item", so onCreate depends on
        // this extra being present. FLAG_ACTIVITY_NEW_TASK allows the call from a context that is
        // not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_ac);

        // If the intent has no "item" extra, acdata is null and the next line throws.
        acdata = (ItemSmartHomeDevice) getIntent().getSerializableExtra("item");
        tempvalue = acdata.tempvalue;
        controlmode = acdata.controlmode;
        winmode = acdata.winmode;
        winddir = acdata.winddir;
        deviceState = acdata.deviceState;

        // Seeds the map that choosestate and onClick read from, so the screen starts with the
        // device's reported values.
        map.put("tempvalue", tempvalue);
        map.put("controlmode", controlmode);
        map.put("winmode", winmode);
        map.put("winddir", winddir);
        map.put("deviceState", deviceState);

        mMqttPassword = getIntent().getStringExtra(INTENT_MQTT_PASSWORD);
        // The client is initialised with the password of the saved current center control, so
        // getCurrentCenterControlInfo must return non-null here.
        SmartHomeMsgUtils.getInstance().initClient(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().mqqttPassword);
        // Views must be found before listeners are attached, and both must happen before the
        // visibility switch and choosestate below touch those views.
        initVariable();
        initView();
        initListener();


        // Visibility follows the stored power state: STATE_CLOSE shows the background layout and
        // STATE_OPEN hides it. Any other state leaves it as the layout inflated it.
        deviceState = (ItemSmartHomeDevice.DeviceState) map.get("deviceState");
        switch (deviceState) {
            case STATE_CLOSE:
                lay_smart_home_ac_bg.setVisibility(View.VISIBLE);
                break;
            case STATE_OPEN:
                lay_smart_home_ac_bg.setVisibility(View.GONE);
                break;

        }
        choosestate();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /*
    系统界面选择状态
     */
    private void choosestate() {

        // Redraws the screen from the map only. For example, a stored 24 shows as "24℃".
        smat_home_ac_temperature.setText(map.get("tempvalue") + "℃");

        // Mode icons: 2, 3, 4 and 5 pick the refrigeration, arefaction, blowing and heating
        // drawables. Any other value, including the 1 that the mode cycle produces, also shows
        // heating.
        controlmode = Integer.parseInt(String.valueOf(map.get("controlmode")));
        switch (controlmode) {
            case 2:
                smart_home_ac_pattern_pic.setImageResource(R.drawable.smart_home_air_condition_icon_refrigeration);
                break;
            case 3:
                smart_home_ac_pattern_pic.setImageResource(R.drawable.smart_home_air_condition_icon_arefaction);
                break;
            case 4:
                smart_home_ac_pattern_pic.setImageResource(R.drawable.smart_home_air_condition_icon_blowing);
                break;
            case 5:
                smart_home_ac_pattern_pic.setImageResource(R.drawable.smart_home_air_condition_icon_heating);
                break;
            default:
                smart_home_ac_pattern_pic.setImageResource(R.drawable.smart_home_air_condition_icon_heating);
                break;
        }


        // Wind speed icons: 2, 3 and 4 map to speed1, speed2 and speed3. Every other value,
        // including 1, falls back to speed3.
        winmode = Integer.parseInt(String.valueOf(map.get("winmode")));
        switch (winmode) {
            case 2:
                smart_home_ac_wind_speed_pic.setImageResource(R.drawable.smart_home_air_condition_icon_speed1);
                break;
            case 3:
                smart_home_ac_wind_speed_pic.setImageResource(R.drawable.smart_home_air_condition_icon_speed2);
                break;
            case 4:
                smart_home_ac_wind_speed_pic.setImageResource(R.drawable.smart_home_air_condition_icon_speed3);
                break;
            default:
                smart_home_ac_wind_speed_pic.setImageResource(R.drawable.smart_home_air_condition_icon_speed3);
                break;

        }

        // Wind direction icons: 1, 2 and 3 map to up, centre and down. Any other value, including
        // 0, shows up.
        winddir = Integer.parseInt(String.valueOf(map.get("winddir")));
        switch (winddir) {
            case 1:
                smart_home_ac_wind_orientation_pic.setImageResource(R.drawable.smart_home_air_condition_icon_up);
                break;
            case 2:
                smart_home_ac_wind_orientation_pic.setImageResource(R.drawable.smart_home_air_condition_icon_centre);
                break;
            case 3:
                smart_home_ac_wind_orientation_pic.setImageResource(R.drawable.smart_home_air_condition_icon_down);
                break;
            default:
                smart_home_ac_wind_orientation_pic.setImageResource(R.drawable.smart_home_air_condition_icon_up);
                break;
        }
    }

    /**
     * 初始化组件 - 初始化变量
     */
    private void initVariable() {
        mActivity = this;
        // The Volley queue lives for the lifetime of this screen and is stopped in onDestroy.
        mQueue = Volley.newRequestQueue(mActivity);
    }

    /**
     * 初始化组件 - 初始化控件
     */
    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        smat_home_ac_temperature = (TextView) findViewById(R.id.smat_home_ac_temperature);
        smart_home_ac_pattern_pic = (ImageView) findViewById(R.id.smart_home_ac_pattern_pic);
        smart_home_ac_wind_speed_pic = (ImageView) findViewById(R.id.smart_home_ac_wind_speed_pic);
        smart_home_ac_wind_orientation_pic = (ImageView) findViewById(R.id.smart_home_ac_wind_orientation_pic);
        smart_home_ac_pattern = (LinearLayout) findViewById(R.id.smart_home_ac_pattern);
        smart_home_ac_wind_speed = (LinearLayout) findViewById(R.id.smart_home_ac_wind_speed);
        smart_home_ac_wind_orientation = (LinearLayout) findViewById(R.id.smart_home_ac_wind_orientation);
        smart_home_air_condition_on = (ImageButton) findViewById(R.id.smart_home_air_condition_on);
        smart_home_air_condition_btn_add = (ImageView) findViewById(R.id.smart_home_air_condition_btn_add);
        smart_home_air_condition_btn_subtract = (ImageView) findViewById(R.id.smart_home_air_condition_btn_subtract);
        lay_smart_home_ac_bg = (LinearLayout) findViewById(R.id.lay_smart_home_ac_bg);
        smart_home_air_condition_off = (ImageButton) findViewById(R.id.smart_home_air_condition_off);
    }

    /**
     * 初始化组件 - 初始化事件监听器
     */
    private void initListener() {
        layBack.setOnClickListener(this);
        smart_home_ac_pattern.setOnClickListener(this);
        smart_home_ac_wind_speed.setOnClickListener(this);
        smart_home_ac_wind_orientation.setOnClickListener(this);
        smart_home_air_condition_on.setOnClickListener(this);
        smart_home_air_condition_btn_add.setOnClickListener(this);
        smart_home_air_condition_btn_subtract.setOnClickListener(this);
        smart_home_air_condition_off.setOnClickListener(this);
    }

    /**
     * 界面点击事件监听
     */
    @Override
    public void onClick(View v) {
        // Back always works. Any other click within 1000 ms of the last publish returns here, so
        // neither the map nor the icons change.
        if (v.getId() != R.id.lay_title_back && System.currentTimeMillis() - mCliclSwitchTime < 1000) {
            return;
        }
        switch (v.getId()) {
            // 界面返回事件
            case R.id.lay_title_back:
                finish();
                break;
            // 空调模式
            case R.id.smart_home_ac_pattern:
                // Mode cycles 0 or 1 → 2 → 3 → 4 → 5 → 1. For example, 5 becomes 1 and is sent as
                // the key number. A value outside 0–5 is stored and sent unchanged.
                controlmode = Integer.parseInt(String.valueOf(map.get("controlmode")));
                if (controlmode == 0||controlmode==1) {
                    controlmode = 2;
                } else if (controlmode == 2) {
                    controlmode = 3;
                } else if (controlmode == 3) {
                    controlmode = 4;
                } else if (controlmode == 4) {
                    controlmode = 5;
                } else if (controlmode == 5) {
                    controlmode = 1;
                }
                map.put("controlmode", controlmode);
                postAcdata(AIRCONDITION_PRESSKEY_CONTROLMODE, controlmode);
                break;
            // 空调风速
            case R.id.smart_home_ac_wind_speed:
                // Wind speed cycles 0 or 1 → 2 → 3 → 4 → 1. For example, 4 becomes 1. Values
                // outside 0–4 are sent unchanged.
                winmode = Integer.parseInt(String.valueOf(map.get("winmode")));
                if (winmode == 0||winmode==1) {
                    winmode = 2;
                } else if (winmode == 2) {
                    winmode = 3;
                } else if (winmode == 3) {
                    winmode = 4;
                } else if (winmode == 4) {
                    winmode = 1;
                  }
                map.put("winmode", winmode);
                postAcdata(AIRCONDITION_PRESSKEY_WINDMODE, winmode);
                break;
            // 空调风向
            case R.id.smart_home_ac_wind_orientation:
                // Wind direction cycles 0 → 1 → 2 → 3 → 0, and the new value is sent as the key
                // number.
                winddir = Integer.parseInt(String.valueOf(map.get("winddir")));
                if (winddir == 0) {
                    winddir =1;
                } else if (winddir == 1) {
                    winddir = 2;
                } else if (winddir == 2) {
                    winddir = 3;
                } else if (winddir == 3) {
                    winddir = 0;
                }
                map.put("winddir", winddir);
                postAcdata(AIRCONDITION_PRESSKEY_WINDDIR, winddir);
                break;

            // 空调开
            case R.id.smart_home_air_condition_on:
                // Shows the background layout, the same look onCreate uses for STATE_CLOSE, and
                // sends the power control type with key number 0.
                lay_smart_home_ac_bg.setVisibility(View.VISIBLE);
                map.put("STATE_CLOSE", deviceState);
                postAcdata(AIRCONDITION_PRESSKEY_POWER, 0);
                break;
            // 空调温度加1℃
            case R.id.smart_home_air_condition_btn_add:
                // The new absolute temperature is sent as the key number, and only within 19–30.
                // For example, 30 plus one gives 31, which is rejected, so the map keeps 30 and
                // nothing is sent.
                tempvalue = Integer.parseInt(String.valueOf(map.get("tempvalue")));
                tempvalue++;
                if (19 <= tempvalue && tempvalue <= 30) {
                    map.put("tempvalue", tempvalue);
                    postAcdata(AIRCONDITION_PRESSKEY_TEMPPLUS, tempvalue);
                }
                break;
            // 空调温度减1℃
            case R.id.smart_home_air_condition_btn_subtract:
                // Same 19–30 range as the add button. For example, 19 minus one gives 18, which is
                // neither stored nor sent.
                tempvalue = Integer.parseInt(String.valueOf(map.get("tempvalue")));
                tempvalue--;
                if (19 <= tempvalue && tempvalue <= 30) {
                    map.put("tempvalue", tempvalue);
                    postAcdata(AIRCONDITION_PRESSKEY_TEMPMINUS, tempvalue);
                }
                break;
            // 空调关
            case R.id.smart_home_air_condition_off:
                // Hides the background layout and sends the power control type with key number 1.
                lay_smart_home_ac_bg.setVisibility(View.GONE);
                postAcdata(AIRCONDITION_PRESSKEY_POWER, 1);
                break;

        }
        // Runs after every handled click, back included, so the icons always match the map, even
        // when a temperature change was rejected.
        choosestate();
    }

    /**
     * 空调MQTT指令回复操作
     * ControlType 空调控制项
     * KeyNumber   按键编码
     */
    private void postAcdata(int ControlType, int KeyNumber) {
        // 防止多次连技
        if (System.currentTimeMillis() - mCliclSwitchTime < 1000) {
            // A command within 1000 ms of the last one is dropped, and the timestamp moves forward
            // so the window restarts from this attempt.
            mCliclSwitchTime = System.currentTimeMillis();
            return;
        }
        // The payload is built from the device id, the control type constant (1–7) and the key
        // number, then published on the current center control's topic.
        SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish, ItemSmartHomeDeviceOrder.getReqAcData(acdata.deviceId, ControlType, KeyNumber));
        // Recording the send time here is what arms the 1000 ms click guard in onClick.
        mCliclSwitchTime = System.currentTimeMillis();

    }
}
