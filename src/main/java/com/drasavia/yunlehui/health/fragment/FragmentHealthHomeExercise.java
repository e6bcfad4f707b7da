/*
 * Shows the user's exercise figures read from a Bluetooth LE wristband and uploads them to the
 * server. A tap starts a scan through HealthDeviceSDK. The scan callback connects the device it
 * reports, and the handler writes a first command. The write callback sends a second, and a
 * 15-byte notification is parsed into mItem. Every Bluetooth callback reports back by posting a
 * message to mHandler, which owns the view changes, the spinning refresh icon and the timeouts.
 * mIsScanning blocks a second scan and gates parsing, while mWriteDataStep counts acknowledged
 * writes so a later disconnect can tell a failed sync from a finished one.
 */
package com.drasavia.yunlehui.health.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.briverix.library.HealthDeviceSDK;
import com.briverix.library.callback.LiteBluetoothGattCallback;
import com.briverix.library.callback.LiteBluetoothScanCallback;
import com.briverix.library.connect.LiteBluetoothDeviceController;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthData;
import com.drasavia.yunlehui.health.activity.ActivityHealthHome;
import com.drasavia.yunlehui.health.adapter.AdapterHealthHomeExercisePager;
import com.drasavia.yunlehui.health.entity.ItemHealthExercise;
import com.drasavia.yunlehui.health.tools.BlueToothDataUtils;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * des: 首页运动
 */


public class FragmentHealthHomeExercise extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "HealthExercise";
    /**
     * Request code for the system enable-Bluetooth dialog, matched in onActivityResult.
     */
    private final int REQUEST_CODE_ENABLE_BLUETOOTH = 10;
    /**
     * Message codes handled by mHandler: the 100x group covers the data sync, the 200x group
     * covers scanning.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_DISCONNECT = 1003;
    private static final int MSG_GET_EXERCISE_DATA_TIMEOUT = 1004;
    private static final int MSG_SCAN_START = 2001;
    private static final int MSG_SCAN_ERROR = 2002;
    private static final int MSG_SCAN_SUCCESS = 2003;

    private ActivityHealthHome mActivity;
    private View mView;
    private View layBack;
    private View layData;
    private View layRefresh;
    private ImageView ivRefresh;
    private View layBleDisable;
    private View layBleConnect;
    private TextView tvBleStatus;
    private View layValues;
    private TextView tvSteps;
    private TextView tvDistance;
    private TextView tvCalorie;
    private TextView tvHeartRate;
    private View indicator0;
    private View indicator1;
    private ViewPager vpExercise;
    private AdapterHealthHomeExercisePager mAdapter;
    private Dialog dialogWait;

    private RequestQueue mQueue;
    private ValueAnimator mRefreshAnimator;
    /**
     * True from scan start until success or failure; onClick uses it to ignore repeated taps and
     * handleData uses it to accept packets only during a sync.
     */
    private boolean mIsScanning;
    /**
     * Counts acknowledged characteristic writes: 1 after the date command, 2 after the time
     * command, then set to 3 once the data packet is parsed; reset to 0 on every disconnect.
     */
    private int mWriteDataStep = 0;
    /**
     * 0 or 1: whether the first data timeout has already fired and the second, longer wait is
     * running.
     */
    private int mTimeoutStep = 0;
    private ItemHealthExercise mItem;
    private LiteBluetoothDeviceController mController;
    /**
     * Set when a device is found, so the scan-stop callback that follows is not reported as a scan
     * failure.
     */
    private boolean mScanSuccess;

    public FragmentHealthHomeExercise() {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_START:
                    // If the adapter is off, asks the user to enable it; onActivityResult restarts
                    // the scan on consent.
                    if (!HealthDeviceSDK.getInstance().getBluetoothAdapter().isEnabled()) {
                        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(i, REQUEST_CODE_ENABLE_BLUETOOTH);
                    } else {
                        // Drops any connection left from an earlier sync before scanning again.
                        mController.disconnect();
                        mIsScanning = true;
                        tvBleStatus.setText(R.string.txt_health_home_exercise_ble_connecting);
                        startAnimation();
                        HealthDeviceSDK.getInstance().startLeScan(mActivity, mScanCallback);
                    }
                    break;
                case MSG_SCAN_ERROR:
                    mIsScanning = false;
                    tvBleStatus.setText(R.string.txt_health_home_exercise_ble_connect);
                    mRefreshAnimator.cancel();
                    ToastUtils.show(R.string.toast_health_measure_scan_error);
                    break;
                case MSG_SCAN_SUCCESS:
                    tvBleStatus.setText(R.string.txt_health_home_exercise_ble_connecting);
                    // Sends the first command; its write acknowledgement drives the next step in
                    // onCharacteristicWrite.
                    mController.writeCharacteristic(BlueToothDataUtils.getExerciseDate());
                    break;
                case MSG_GET_DATA_SUCCESS:
                    // Data arrived, so the pending timeout is dropped and its counter reset.
                    removeMessages(MSG_GET_EXERCISE_DATA_TIMEOUT);
                    mTimeoutStep = 0;
                    mIsScanning = false;
                    mRefreshAnimator.cancel();
                    commitDataToService();
                    layBleDisable.setVisibility(View.GONE);
                    layBleConnect.setVisibility(View.GONE);
                    layValues.setVisibility(View.VISIBLE);
                    tvSteps.setText(String.valueOf(mItem.steps));
                    // Distance is shown divided by 1000 with up to two decimals, e.g. a stored
                    // 1234 displays as 1.23 and 1500 as 1.5.
                    tvDistance.setText(new DecimalFormat("#.##").format(mItem.distance / 1000.0));
                    tvCalorie.setText(String.valueOf(mItem.calorie));
                    tvHeartRate.setText(String.valueOf(mItem.heartRate));
                    // Disconnects once data is in; the resulting onDisconnect posts
                    // MSG_GET_DATA_FAIL, which then only resets counters because mWriteDataStep is
                    // 3.
                    sendEmptyMessage(MSG_DISCONNECT);
                    break;
                case MSG_GET_DATA_FAIL:
                    Log.e(TAG, "handleMessage MSG_GET_DATA_FAIL: step: " + mWriteDataStep);
                    //数据尚未收到时才算同步失败
                    if (mWriteDataStep < 3) {
                        mIsScanning = false;
                        tvBleStatus.setText(R.string.txt_health_home_exercise_ble_connect);
                        mRefreshAnimator.cancel();
                        // Fewer than two acknowledged writes means the link failed before both
                        // commands went through; exactly two means the device took both commands
                        // but sent no data in time.
                        if (mWriteDataStep < 2) {
                            ToastUtils.show(R.string.toast_health_measure_connect_error);
                        } else {
                            ToastUtils.show("同步运动数据超时，请重试\n(同步时摇一摇手环更容易成功)");
                        }
                    }
                    // Reset on every disconnect, successful or not, so the next sync counts writes
                    // from zero.
                    mWriteDataStep = 0;
                    removeMessages(MSG_GET_EXERCISE_DATA_TIMEOUT);
                    mTimeoutStep = 0;
                    break;
                case MSG_DISCONNECT:
                    Log.e(TAG, "handleMessage MSG_DISCONNECT");
                    mController.disconnect();
                    break;
                case MSG_GET_EXERCISE_DATA_TIMEOUT:
                    // Two-stage wait: the first firing, 7 s after the second write, shows a hint
                    // and waits 13 s more. The second disconnects, so onDisconnect reports a
                    // failure at step 2, giving the sync-timeout toast after 20 s in total.
                    if (mTimeoutStep == 0) {
                        mTimeoutStep++;
                        ToastUtils.show("摇一摇手环更容易同步成功哦");
                        sendEmptyMessageDelayed(MSG_GET_EXERCISE_DATA_TIMEOUT, 13 * 1000);
                    } else {
                        mTimeoutStep--;
                        sendEmptyMessage(MSG_DISCONNECT);
                    }
                    break;
            }
        }
    };

    public static FragmentHealthHomeExercise getFragment() {
        return new FragmentHealthHomeExercise();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            // On refusal the disabled panel stays visible, and a tap on it retries through
            // onClick.
            if (resultCode == Activity.RESULT_OK) {
                mHandler.sendEmptyMessage(MSG_SCAN_START);
                layBleDisable.setVisibility(View.GONE);
            } else {
                layBleDisable.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_home_exercise, null);
        // Order matters: initVariable creates the adapter and controller that initView and the
        // handler later use.
        initVariable();
        initView();
        initListener();
        return mView;
    }

    @Override
    public void onDestroy() {
        // mController is null below API 18, hence the check; the controller is unbound and any
        // scan stopped.
        if (mController != null) mController.unbind();
        HealthDeviceSDK.getInstance().stopScan();
        super.onDestroy();
    }

    private void initVariable() {
        // The host must be ActivityHealthHome or the cast throws; its request queue is reused for
        // the upload.
        mActivity = (ActivityHealthHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mAdapter = new AdapterHealthHomeExercisePager(getChildFragmentManager());
        mItem = new ItemHealthExercise();
        initHealthSDK();
    }

    private void initHealthSDK() {
        //Android 4.3以上使用
        if (Build.VERSION.SDK_INT >= 18) {
            // Configures the controller with two UUIDs and a notification UUID before the SDK is
            // initialised; on older SDK levels mController stays null.
            mController = LiteBluetoothDeviceController.newInstance("aal");
            mController.setUuid("14701820-620a-3973-7c78-9cfff0876abd", "14702856-620a-3973-7c78-9cfff0876abd");
            mController.setNotificationUuid("14702853-620a-3973-7c78-9cfff0876abd");
            HealthDeviceSDK.getInstance().init(mActivity.getApplication());
        }
    }

    private void initView() {
        layBack = mView.findViewById(R.id.lay_title_back);
        layData = mView.findViewById(R.id.iv_health_home_exercise_data);

        layRefresh = mView.findViewById(R.id.lay_health_home_exercise_refresh);
        ivRefresh = (ImageView) mView.findViewById(R.id.iv_health_home_exercise_refresh);

        layBleDisable = mView.findViewById(R.id.lay_health_home_exercise_ble_disable);
        layBleConnect = mView.findViewById(R.id.lay_health_home_exercise_connect);
        tvBleStatus = (TextView) mView.findViewById(R.id.tv_health_home_exercise_connect_status);

        layValues = mView.findViewById(R.id.lay_health_home_exercise_values);
        tvSteps = (TextView) mView.findViewById(R.id.tv_health_home_exercise_steps);
        tvDistance = (TextView) mView.findViewById(R.id.tv_health_home_exercise_distance);
        tvCalorie = (TextView) mView.findViewById(R.id.tv_health_home_exercise_calorie);
        tvHeartRate = (TextView) mView.findViewById(R.id.tv_health_home_exercise_heart_rate);

        indicator0 = mView.findViewById(R.id.iv_health_home_exercise_indicator0);
        indicator1 = mView.findViewById(R.id.iv_health_home_exercise_indicator1);
        vpExercise = (ViewPager) mView.findViewById(R.id.vp_health_home_exercise);

        // Progress dialog shown while commitDataToService uploads.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);

        vpExercise.setAdapter(mAdapter);
    }

    /**
     * All five clickable views share onClick, which tells them apart by identity.
     */
    private void initListener() {
        layBack.setOnClickListener(this);
        layData.setOnClickListener(this);
        layRefresh.setOnClickListener(this);
        layBleDisable.setOnClickListener(this);
        layBleConnect.setOnClickListener(this);
        vpExercise.addOnPageChangeListener(this);
    }

    private void commitDataToService() {
        // Posts the current mItem values on top of the base parameters; the dialog closes on
        // success or error alike, and the response body is not read.
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("step", String.valueOf(mItem.steps));
        params.put("distance", String.valueOf(mItem.distance));
        params.put("kll", String.valueOf(mItem.calorie));
        params.put("heartRate", String.valueOf(mItem.heartRate));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/motion/add-record", params, new VolleyUtils.OnResponseListener() {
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

    private void handleData(byte[] data) {
        // Accepts only 15-byte notifications while a sync is running; other lengths are ignored.
        // Each field is built by BlueToothDataUtils from bytes at fixed offsets.
        if (mIsScanning) {
            if (data.length == 15) {
                mWriteDataStep = 3;
                mItem.steps = BlueToothDataUtils.byteArrayToInt(data[1], data[2]);
                // Worked example: a raw value of 2500 gives a distance of 10 * 2500 / 1000 = 25.
                mItem.distance = 10 * BlueToothDataUtils.byteArrayToInt(data[3], data[4]) / 1000;
                // Calorie is the sum of two separate byte pairs.
                mItem.calorie = BlueToothDataUtils.byteArrayToInt(data[5], data[6]) + BlueToothDataUtils.byteArrayToInt(data[7], data[8]);
                mItem.heartRate = BlueToothDataUtils.byteArrayToInt(data[11]);
                // Heart rates above 200 or below 0 are stored as 0.
                if (mItem.heartRate > 200 || mItem.heartRate < 0) mItem.heartRate = 0;
                Log.e(TAG, "步数：" + mItem.steps + " 距离：" + mItem.distance + " 开路里：" + mItem.calorie + " 心率：" + mItem.heartRate);
                // Posted to the handler because this runs inside the Bluetooth callback.
                mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
            }
        }
    }

    private void startAnimation() {
        // Built on first use: one full turn per second, linear, repeating forever; cancelling it
        // resets the icon to 0 degrees.
        if (mRefreshAnimator == null) {
            mRefreshAnimator = new ValueAnimator().setDuration(1000);
            mRefreshAnimator.setFloatValues(0, 1);
            mRefreshAnimator.setRepeatCount(-1);
            mRefreshAnimator.setRepeatMode(ValueAnimator.RESTART);
            mRefreshAnimator.setInterpolator(new LinearInterpolator());
            mRefreshAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    ivRefresh.setRotation(360 * value);
                }
            });
            mRefreshAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    ivRefresh.setRotation(0);
                }
            });
        }
        // A running animation is cancelled and restarted from the beginning.
        if (mRefreshAnimator.isRunning()) {
            mRefreshAnimator.cancel();
        }
        mRefreshAnimator.start();
    }

    /**
     * Scan callback constructed with "HPLUS"; it stops scanning at the first reported device and
     * connects to it.
     */
    LiteBluetoothScanCallback mScanCallback = new LiteBluetoothScanCallback("HPLUS") {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "onLeScan: ");
            mScanSuccess = true;
            // Stops the scan before connecting; onSanStop then sees mScanSuccess and clears it
            // instead of reporting an error.
            HealthDeviceSDK.getInstance().stopScan();
            mController.connect(device, mConnectCallback);
            mHandler.sendEmptyMessage(MSG_SCAN_SUCCESS);
        }

        @Override
        public void onScanError(String error) {
            Log.e(TAG, "onScanError: " + error);
            mHandler.sendEmptyMessage(MSG_SCAN_ERROR);
        }

        @Override
        public void onSanStop() {
            //未扫描到设备时按扫描失败处理
            if (mScanSuccess) {
                mScanSuccess = false;
            } else {
                mHandler.sendEmptyMessage(MSG_SCAN_ERROR);
            }
            Log.e(TAG, "onSanStop: mScanSuccess|mWriteDataStep : " + mScanSuccess + "|" + mWriteDataStep);
        }

        @Override
        public void onPermissionsDenied() {
            // Both permission callbacks show the same prompt, then defer to the base handling.
            Log.e(TAG, "onPermissionsDenied: ");
            ToastUtils.show("请打开蓝牙功能后重试");
            super.onPermissionsDenied();
        }

        @Override
        public void onPermissionsNeverAskAgain() {
            Log.e(TAG, "onPermissionsNeverAskAgain: ");
            ToastUtils.show("请打开蓝牙功能后重试");
            super.onPermissionsNeverAskAgain();
        }
    };

    /**
     * Connection callback: counts write acknowledgements to chain the commands and hands every
     * notification to handleData.
     */
    LiteBluetoothGattCallback mConnectCallback = new LiteBluetoothGattCallback() {

        @Override
        public void connection(BluetoothGatt gatt) {
            Log.e(TAG, "连接成功");
        }

        @Override
        public void onCharacteristicChanged(String uuid, byte[] data) {
            // Builds a space-separated log line of the signed byte values.
            String log = "";
            for (int i = 0; i < data.length; i++) {
                log += data[i] + " ";
            }
            Log.e(TAG, "device data: " + log);
            handleData(data);
        }

        @Override
        public void onCharacteristicWrite(byte[] data) {
            // Acknowledgements arrive one per write: the first triggers the second command, the
            // second starts the 7 s data timeout.
            mWriteDataStep++;
            if (mWriteDataStep == 1) {
                mController.writeCharacteristic(BlueToothDataUtils.getExerciseTime());
            } else if (mWriteDataStep == 2) {
                //开始等待运动数据，超时后提示
                mHandler.sendEmptyMessageDelayed(MSG_GET_EXERCISE_DATA_TIMEOUT, 7 * 1000);
            }
            Log.e(TAG, "onCharacteristicWrite: step :" + mWriteDataStep);
        }

        @Override
        public void onCharacteristicWriteError(String message, byte[] data) {
            // A failed write is only logged; mWriteDataStep stays unchanged, so if the link later
            // drops a connection error is reported.
            super.onCharacteristicWriteError(message, data);
            Log.e(TAG, "onCharacteristicWriteError: step");
        }

        @Override
        public void onDisconnect() {
            Log.e(TAG, "断开连接");
            // Every disconnect, including the one after a successful read, goes through
            // MSG_GET_DATA_FAIL, which decides from mWriteDataStep whether to report an error.
            mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
        }

    };

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            mActivity.finish();
        } else if (v == layData) {
            ActivityHealthData.redirectToActivityMine(mActivity);
        } else if (v == layRefresh || v == layBleDisable || v == layBleConnect) {
            // Ignores taps while a scan or sync is in progress.
            if (!mIsScanning) {
                mHandler.sendEmptyMessage(MSG_SCAN_START);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Highlights the indicator of the selected page and dims the other; only pages 0 and 1 are
        // handled.
        if (position == 0) {
            indicator0.setAlpha(1);
            indicator1.setAlpha(0.5f);
        } else if (position == 1) {
            indicator0.setAlpha(0.5f);
            indicator1.setAlpha(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
