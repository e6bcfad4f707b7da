/*
 * Runs a blood pressure measurement over Bluetooth Low Energy, then shows the result and uploads
 * it. A tap on the measure view posts a scan-start message. When the scan callback finds a device,
 * it stores it and posts a success message; the handler then stops the scan, connects and writes a
 * request packet. Notification packets from the GATT callback are parsed in handleData. A complete
 * result fills the person item's sbp, dbp and heart rate, after which the handler disconnects,
 * uploads the values with Volley and colours each one. SDK callbacks reach the views only through
 * mHandler messages, which also start and stop the rotate and fade animations.
 */
package com.drasavia.yunlehui.health.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.bean.BloodPressureError;
import com.briverix.library.callback.LiteBluetoothGattCallback;
import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.connect.LiteBluetoothDeviceController;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthMeasure;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.tools.BlueToothDataUtils;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHealthMeasureBloodPressure extends Fragment implements View.OnClickListener {

    private static final String TAG = "philip";
    private static final String ARG_PERSON = "arg_person";

    /**
     * The 100x codes report measurement and connection outcomes and the 200x codes report scan
     * progress; every code is handled in mHandler.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_CONNECT_DISCONNECT = 1003;

    private static final int MSG_SCAN_START = 2001; //开始扫描
    private static final int MSG_SCAN_ERROR = 2002; //扫描失败或超时
    private static final int MSG_SCAN_SUCCESS = 2003; //扫描到设备

    /**
     * Matched in onActivityResult so that only the enable-Bluetooth request restarts the scan.
     */
    private final int REQUEST_CODE_ENABLE_BLUETOOTH = 122;

    private ActivityHealthMeasure mActivity; //父Activity
    private View mView; //当前Fragment的OnCreateView
    private RequestQueue mQueue;
    private Dialog dialogWait;
    private ImageView ivRotate; //扫描动画中的 旋转图片

    private View layMeasure; //扫描按钮的布局
    private View laySwitch; //切换按钮的布局

    private ItemHealthPerson mItem;

    private TextView tvStatus; //状态显示
    private TextView tvSBP, tvDBP, tvHeartRate;

    private ValueAnimator mCircleAnimator;
    private ObjectAnimator mAlphaAnimator;

    // 蓝牙相关
    private boolean mScanSuccess = false;
    /**
     * Stays null below API 18, because initHealthSDK creates it only on newer platforms; onDestroy
     * checks for that.
     */
    private LiteBluetoothDeviceController mController;
    /**
     * Set by the scan callback just before MSG_SCAN_SUCCESS is posted, so the handler reads the
     * device that was just found.
     */
    private BluetoothDevice mDevice;

    /**
     * The Handler is bound to the looper of the thread that creates the fragment. The scan and
     * GATT callbacks post messages here instead of touching views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_START:
                    // If the adapter is off, the user is asked to enable it and nothing else
                    // happens here; a RESULT_OK reply in onActivityResult posts MSG_SCAN_START
                    // again, so the scan resumes on the second pass.
                    if (!HealthDeviceSDK.getInstance().getBluetoothAdapter().isEnabled()) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BLUETOOTH);
                    } else {
                        // Disabling the measure view blocks a second scan from starting; it is
                        // enabled again only by MSG_SCAN_ERROR or MSG_CONNECT_DISCONNECT.
                        layMeasure.setEnabled(false);
                        tvStatus.setText(R.string.txt_health_measure_contacting);
                        startAnimation();

                        //开始扫描设备
                        HealthDeviceSDK.getInstance().startLeScan(mActivity, mScanCallback);
                    }
                    break;
                case MSG_SCAN_ERROR:
                    layMeasure.setEnabled(true);
                    endAnimation();
                    ToastUtils.show(R.string.toast_health_measure_scan_error);
                    break;
                // Posted by handleResult once sbp, dbp and heartRate are already stored in mItem,
                // so the upload and the labels both read the new values.
                case MSG_GET_DATA_SUCCESS:
                    //断开链接
                    mController.disconnect();
                    //上传数据
                    commitDataToService();
                    //更新UI
                    tvSBP.setText(mItem.sbp + getString(R.string.txt_health_home_health_blood_pressure_unit));
                    // isSBPNormal returns an int; 0 gives green and any other value gives orange.
                    // The DBP and heart-rate lines below follow the same rule.
                    tvSBP.setTextColor(ContextCompat.getColor(mActivity, (ItemHealthPerson.isSBPNormal(mItem.sbp) == 0) ? R.color.health_base_green : R.color.health_base_orange));
                    tvDBP.setText(mItem.dbp + getString(R.string.txt_health_home_health_blood_pressure_unit));
                    tvDBP.setTextColor(ContextCompat.getColor(mActivity, (ItemHealthPerson.isDBPNormal(mItem.dbp) == 0) ? R.color.health_base_green : R.color.health_base_orange));
                    tvHeartRate.setText(mItem.heartRate + getString(R.string.txt_health_home_health_heart_rate_unit));
                    tvHeartRate.setTextColor(ContextCompat.getColor(mActivity, (ItemHealthPerson.isHRNormal(mItem.heartRate) == 0) ? R.color.health_base_green : R.color.health_base_orange));
                    break;
                case MSG_GET_DATA_FAIL:
                    //提示
                    mController.disconnect();
                    // When handleData sends this message, obj carries the message text from
                    // BloodPressureError. The scan-stop and connect-error paths send no obj, so
                    // they fall back to the scan-error string.
                    ToastUtils.show(msg.obj != null ? (String) msg.obj : getString(R.string.toast_health_measure_scan_error));
                    break;
                case MSG_CONNECT_DISCONNECT:
                    layMeasure.setEnabled(true);
                    endAnimation();
                    break;
                case MSG_SCAN_SUCCESS:
                    // The scan is stopped before connecting, so no further onLeScan calls replace
                    // mDevice while the connection is in use.
                    HealthDeviceSDK.getInstance().stopScan();
                    //链接蓝牙设备
                    mController.connect(mDevice, mConnectCallback);
                    tvStatus.setText(R.string.txt_health_measure_measuring);
                    mController.writeCharacteristic(BlueToothDataUtils.getSystemDate((byte) 0x5a, (byte) 0x0a, (byte) 0x01));
                    break;
            }
        }
    };

    public static FragmentHealthHomeHealth getFragment(ItemHealthPerson item) {
        FragmentHealthHomeHealth fragment = new FragmentHealthHomeHealth();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_PERSON, item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 打开蓝牙的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or refused requests are ignored here, so the measure view stays enabled and
        // the user can tap again.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so layout attributes on the layout's root element are not
        // applied; hence the InflateParams suppression.
        mView = inflater.inflate(R.layout.fragment_health_measure_blood_presure, null);

        // Order matters: initView needs mActivity from initVariable to build the progress dialog,
        // and initListener needs the views that initView found.
        initVariable();
        initView();
        initListener();

        return mView;
    }

    @Override
    public void onDestroy() {
        // Unbinding the controller and stopping the scan keep SDK callbacks from posting to this
        // fragment after it is destroyed.
        if (mController != null) {
            mController.unbind();
        }
        HealthDeviceSDK.getInstance().stopScan();
        super.onDestroy();
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        // The cast requires the fragment to be hosted by ActivityHealthMeasure; any other host
        // throws ClassCastException here.
        mActivity = (ActivityHealthMeasure) getActivity();
        mQueue = mActivity.getRequestQueue();
        mItem = mActivity.getPersonItem();

        initHealthSDK();
    }

    @TargetApi(18)
    private void initHealthSDK() {
        // On API 18 and above the controller is given fixed UUID pairs, one for writes and one for
        // notifications, and the SDK singleton is initialised with the application context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {//只有4.3以上才支持低功耗蓝牙
            mController = LiteBluetoothDeviceController.newInstance("all");
            mController.setUuid("00001000-0000-1000-8000-00805f9b34fb",
                    "00001001-0000-1000-8000-00805f9b34fb");
            mController.setNotificationUuid("00001001-0000-1000-8000-00805f9b34fb",
                    "00001002-0000-1000-8000-00805f9b34fb");
            HealthDeviceSDK.getInstance().init(mActivity.getApplication());
        }
    }

    private void initView() {
        layMeasure = mView.findViewById(R.id.iv_health_measure_measure);
        ivRotate = (ImageView) mView.findViewById(R.id.iv_health_measure_rotate);
        tvStatus = (TextView) mView.findViewById(R.id.tv_health_measure_status);
        tvSBP = (TextView) mView.findViewById(R.id.tv_health_measure_value_sbp);
        tvDBP = (TextView) mView.findViewById(R.id.tv_health_measure_value_dbp);
        tvHeartRate = (TextView) mView.findViewById(R.id.tv_health_measure_value_heart_rate);
        laySwitch = mView.findViewById(R.id.iv_health_measure_switch);
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layMeasure.setOnClickListener(this);
        laySwitch.setOnClickListener(this);
    }

    /**
     * 上传数据到服务器
     */
    private void commitDataToService() {
        dialogWait.show();

        // Starts from the shared base parameters and adds the person id, the type and a JSON
        // string holding the three measured values.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("healthUserId", String.valueOf(mItem.id));
        params.put("type", "1");

        JSONObject data = new JSONObject();
        try {
            data.put("sbp", mItem.sbp);
            data.put("dbp", mItem.dbp);
            data.put("heartRate", mItem.heartRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", data.toString());

        // Both outcomes only dismiss the wait dialog; the response body and the error are not
        // inspected.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/health/add-archives", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
            }
        });
    }

    /**
     * Buffer for a multi-packet message: it starts at a packet with 0x08 0x02 after the header,
     * and later packets without the 0x55 header are appended to it. It is cleared when a full
     * result arrives.
     */
    private byte[] sendDataByte;

    /**
     * 处理获取到的数据
     */
    private void handleData(byte[] data) {
        // Packets starting with 0x55 are classified by their length and by bytes 1 and 2. In the
        // result and error cases byte 1 equals the packet length: 0x0e for 14 bytes and 0x05 for 5
        // bytes. Any other header packet is ignored.
        if (data[0] == 0x55) {
            if (data.length == 14 && data[1] == 0x0e && data[2] == 0x03) {  //正常结果
                handleResult(data);
                sendDataByte = null;
            } else if (data.length == 5 && data[1] == 0x05 && data[2] == (byte) 0xee) {   //错误信息
                Log.e(TAG, "handleData Error: 错误类型：" + data[3]);
                // The device error code at data[3] becomes a message text that the handler shows
                // as a toast.
                mHandler.obtainMessage(MSG_GET_DATA_FAIL, new BloodPressureError(data[3]).getMessage()).sendToTarget();
            } else if (data.length > 2 && data[1] == 0x08 && data[2] == 0x02) {   //正常信息
                sendDataByte = data;
            }
        } else {
            // Continuation packets are kept only when a buffer has already been started; stray
            // packets before that are dropped.
            if (sendDataByte != null && data.length > 0) {
                sendDataByte = concat(sendDataByte, data);
            }
        }
    }

    private byte[] concat(byte[] first, byte[] second) {
        // For example, first of length 3 and second of length 2 give a 5-byte copy of first, with
        // second written from index 3.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * 处理测量后的数据
     */
    private void handleResult(byte[] data) {
        // Values sit at fixed offsets of the 14-byte result packet: systolic at index 9, diastolic
        // at 11 and heart rate at 12.
        mItem.sbp = data[9];
        mItem.dbp = data[11];
        mItem.heartRate = data[12];
        // Java bytes are signed, so readings above 127 arrive negative; adding 256 restores the
        // unsigned value, for example -116 becomes 140.
        if (mItem.sbp < 0) mItem.sbp += 256;
        if (mItem.dbp < 0) mItem.dbp += 256;
        if (mItem.heartRate < 0) mItem.heartRate += 256;
        Log.e(TAG, "高压：" + mItem.sbp + " 低：" + mItem.dbp + " 心：" + mItem.heartRate);
        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
        sendDataByte = null;
    }

    /**
     * 开始动画
     */
    private void startAnimation() {
        if (mCircleAnimator == null) {
            // Created once and reused: 1000 ms per turn, with the animated value running from 0 to
            // 1 and mapped to 0 to 360 degrees in the update listener.
            mCircleAnimator = new ValueAnimator().setDuration(1000);
            mCircleAnimator.setFloatValues(0, 1);
            mCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());// 设置插值器
        }
        // A running rotation is cancelled so that start() begins again from 0 degrees.
        if (mCircleAnimator.isRunning()) mCircleAnimator.cancel();
        mCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ValueAnimator.RESTART);
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                ivRotate.setRotation(value * 360);
            }
        });
        // Alpha is reset because endAnimation fades the image to 0; without this a second scan
        // would rotate an invisible image.
        ivRotate.setAlpha(1);
        mCircleAnimator.start();
    }

    /**
     * 结束动画
     */
    private void endAnimation() {
        if (mAlphaAnimator == null) {
            // Fades the rotating image from fully opaque to transparent over 400 ms.
            mAlphaAnimator = ObjectAnimator.ofFloat(ivRotate, "alpha", 1.0f, 0f).setDuration(400);
        }
        if (mAlphaAnimator.isRunning()) mAlphaAnimator.cancel();
        ivRotate.setAlpha(1);
        mAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The rotation is stopped only after the fade ends, so the image keeps turning
                // while it fades out. The status text then returns to its idle string.
                mCircleAnimator.cancel();
                tvStatus.setText(R.string.txt_health_measure_measure);
            }
        });
        mAlphaAnimator.start();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // A tap on the measure view goes through the handler rather than starting the scan
        // directly, so the Bluetooth-enabled check always runs first.
        if (v == layMeasure) {
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        } else if (v == laySwitch) {
            mActivity.switchPage(1);
        }
    }

    /**
     * Scan callback built with a fixed name string. Its three outcomes map to MSG_SCAN_SUCCESS,
     * MSG_SCAN_ERROR and MSG_GET_DATA_FAIL.
     */
    LiteBluetoothScanCallback mScanCallback = new LiteBluetoothScanCallback("Bioland-BPM") {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "onLeScan: ");
            // The flag tells onSanStop that this stop follows a found device, so it must not be
            // reported as a failure.
            mScanSuccess = true;
            mDevice = device;
            mHandler.sendEmptyMessage(MSG_SCAN_SUCCESS);
        }

        @Override
        public void onScanError(String error) {
            Log.e(TAG, "onScanError: ");
            HealthDeviceSDK.getInstance().stopScan();
            mHandler.sendEmptyMessage(MSG_SCAN_ERROR);
        }

        @Override
        public void onSanStop() {
            Log.e(TAG, "onSanStop: ");
            // A stop after a found device only clears the flag for the next scan. A stop with no
            // device stops the scan and reports failure without message text, so the default
            // scan-error toast is shown.
            if (mScanSuccess) {
                mScanSuccess = false;
            } else {
                HealthDeviceSDK.getInstance().stopScan();
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
            }
        }
    };

    LiteBluetoothGattCallback mConnectCallback = new LiteBluetoothGattCallback() {
        @Override
        public void connection(BluetoothGatt gatt) {
            Log.e(TAG, "connection");
        }

        @Override
        public void onCharacteristicChanged(String uuid, byte[] data) {   //获取数据
            // Runs on the SDK's callback thread; handleData touches only the buffer and mItem and
            // reaches the views through mHandler.
            handleData(data);
        }

        @Override
        public void onDisconnect() {
            Log.e(TAG, "onDisconnect");
            // Disconnection is the single place where a finished or failed measurement re-enables
            // the measure view and stops the animation.
            mHandler.sendEmptyMessage(MSG_CONNECT_DISCONNECT);
        }

        @Override
        public void onConnectError(String error) {
            Log.e(TAG, "onConnectError");
            mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
        }
    };
}
