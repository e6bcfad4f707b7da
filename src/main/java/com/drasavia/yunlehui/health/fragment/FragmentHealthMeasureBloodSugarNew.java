/*
 * Runs one blood sugar reading from a Bluetooth LE meter and uploads it to the server. A tap on
 * the measure view, or confirming a meal period in the bottom picker dialog, posts MSG_SCAN_START
 * to mHandler, which checks the adapter, starts a spinning animation and starts a scan. The scan
 * callback connects mController with mConnectCallback, and notification frames are parsed into
 * mItem.bloodSugar. The scan and GATT callbacks report outcomes to mHandler as messages, so view
 * updates run on the handler's thread. On success the value is shown, coloured by range, and
 * posted along with the chosen period.
 */
package com.drasavia.yunlehui.health.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.drasavia.yunlehui.health.activity.ActivityHealthMeasure;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.tools.BlueToothDataUtils;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.WheelView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by ActivityHealthMeasure, because initVariable casts getActivity() to it and
 * takes the request queue and the person from it.
 */
public class FragmentHealthMeasureBloodSugarNew extends Fragment implements View.OnClickListener {

    private final static String TAG = "BloodSugarMeasure";

    /**
     * Message codes for mHandler: the 100x codes end a reading attempt, and the 200x codes come
     * from the scan and connect stages.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_FAIL = 1002;
    private static final int MSG_SCAN_START = 2001;
    private static final int MSG_SCAN_ERROR = 2002;
    private static final int MSG_SCAN_SUCCESS = 2003;
    private static final int MSG_CONNECT_ERROR = 2004;

    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on, and
     * matched again in onActivityResult.
     */
    private final int REQUEST_CODE_ENABLE_BLUETOOTH = 122;

    private static final String ARG_PERSON = "arg_person";

    private View mView;
    private View tvTimePickerCancel;
    private View tvTimePickerConfirm;
    private TextView tvPeriod;
    private ImageView ivRotate;
    private TextView tvStatus;
    private TextView tvValue;
    private View layMeasure;
    private View laySwitch;
    private View layPeriod;
    private WheelView wvTimePickerDate;

    private ActivityHealthMeasure mActivity;

    private RequestQueue mQueue;
    private ObjectAnimator mAlphaAnimator;
    private ValueAnimator mCircleAnimator;

    /**
     * Guards the period picker: while it is true, taps on layPeriod do nothing. The success and
     * connect-error messages clear it.
     */
    private boolean mIsMeasuring;
    /**
     * Last item the wheel reported through onSelected. It is written into tvPeriod only when the
     * picker is confirmed.
     */
    private String mPeriod;
    private Dialog dialogPeriodPicker;
    private Dialog dialogWait;

    private ItemHealthPerson mItem;

    /**
     * Stays null below API 18, since initHealthSDK only builds it there.
     */
    private LiteBluetoothDeviceController mController;

    public static FragmentHealthMeasureBloodSugarNew getFragment(ItemHealthPerson item) {
        FragmentHealthMeasureBloodSugarNew fragment = new FragmentHealthMeasureBloodSugarNew();
        Bundle args = new Bundle();
        // The person is stored as a Serializable under ARG_PERSON.
        args.putSerializable(ARG_PERSON, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to the enable request restarts the flow. A refusal leaves the
        // screen idle with no message.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            //蓝牙开启成功时，位于RESULT_OK
            if (resultCode == Activity.RESULT_OK) {
                mHandler.sendEmptyMessage(MSG_SCAN_START);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_health_measure_blood_presure, null);

        // Order matters: initView and the picker dialog use mActivity, which initVariable sets
        // first.
        initVariable();
        initView();
        initListener();

        return mView;
    }

    @Override
    public void onDestroy() {
        // Releases the device link and stops any running scan before the fragment goes away.
        // mController is null below API 18, hence the check.
        if (mController != null) {
            mController.unbind();
        }
        HealthDeviceSDK.getInstance().stopScan();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = (ActivityHealthMeasure) getActivity();
        mQueue = mActivity.getRequestQueue();
        mItem = mActivity.getPersonItem();

        initHealthSDK();
    }

    private void initHealthSDK() {
        // The controller and SDK are set up only on API 18 and later, where Android gained BLE
        // support. Older devices leave mController null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            mController = LiteBluetoothDeviceController.newInstance("all");
            // Service and characteristic UUIDs used for writes and for notifications. They must
            // match the meter's GATT layout.
            mController.setUuid("00001000-0000-1000-8000-00805f9b34fb", "00001001-0000-1000-8000-00805f9b34fb");
            mController.setNotificationUuid("00001001-0000-1000-8000-00805f9b34fb", "00001002-0000-1000-8000-00805f9b34fb");

            HealthDeviceSDK.getInstance().init(mActivity.getApplication());
        }
    }

    private void initView() {
        layMeasure = mView.findViewById(R.id.iv_health_measure_measure);
        ivRotate = (ImageView) mView.findViewById(R.id.iv_health_measure_rotate);
        tvStatus = (TextView) mView.findViewById(R.id.tv_health_measure_status);
        tvValue = (TextView) mView.findViewById(R.id.tv_health_measure_value_blood_sugar);

        layPeriod = mView.findViewById(R.id.lay_health_measure_blood_sugar_period);
        tvPeriod = (TextView) mView.findViewById(R.id.tv_health_measure_blood_sugar_period);
        laySwitch = mView.findViewById(R.id.iv_health_measure_switch);

        // Created once here, and shown for the duration of each upload.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);

        initPeriodPickerDialog();
    }

    private void initListener() {
        layMeasure.setOnClickListener(this);
        laySwitch.setOnClickListener(this);
        layPeriod.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A measure tap goes straight to the scan step. The handler decides whether Bluetooth must
        // be enabled first.
        if (v == layMeasure) {
            //开启蓝牙
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        } else if (v == laySwitch) {
            // switchPage(1) asks the host activity to show its other page.
            mActivity.switchPage(1);
        } else if (v == layPeriod) {
            if (!mIsMeasuring) {
                showPeriodDialog();
            }
        } else if (v == tvTimePickerCancel) {
            dialogPeriodPicker.dismiss();
        } else if (v == tvTimePickerConfirm) {
            // Confirming a period both labels the reading and starts measuring, so choosing a
            // period is a second way to begin.
            dialogPeriodPicker.dismiss();
            tvPeriod.setText(mPeriod);
            // Dark text marks that a period has been chosen.
            tvPeriod.setTextColor(Color.parseColor("#333333"));

            //开启蓝牙
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        }
    }

    private void initPeriodPickerDialog() {
        dialogPeriodPicker = new Dialog(mActivity, R.style.CustomDialog);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_health_measure_blood_sugar_period_picker, null);

        tvTimePickerCancel = view.findViewById(R.id.tv_health_measure_blood_sugar_period_picker_cancel);
        tvTimePickerConfirm = view.findViewById(R.id.tv_health_measure_blood_sugar_period_picker_confirm);
        wvTimePickerDate = (WheelView) view.findViewById(R.id.wv_health_measure_blood_sugar_period_picker);

        tvTimePickerCancel.setOnClickListener(this);
        tvTimePickerConfirm.setOnClickListener(this);
        // The listener only records the choice. Nothing is applied until the confirm button is
        // pressed.
        wvTimePickerDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                //使用默认："空腹","早餐后","午餐前","午餐后","晚餐前","晚餐后"
                mPeriod = item;
            }
        });

        dialogPeriodPicker.setContentView(view);
        Window dialogWindow = dialogPeriodPicker.getWindow();
        // assert is a no-op unless assertions are enabled, and the window is used directly
        // afterwards.
        assert dialogWindow != null;
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Makes the dialog a full-width sheet anchored to the bottom of the screen.
        dialogWindow.setGravity(Gravity.BOTTOM);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.CustomShareDialogAnimation);

        wvTimePickerDate.setOffset(2);
        // Six meal-period labels, in the same order as the comment in the listener above.
        wvTimePickerDate.setItems(Arrays.asList("空腹", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后"));
    }

    private void commitDataToService() {
        // The progress dialog stays up until either Volley callback dismisses it. The response
        // body itself is not read.
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("healthUserId", String.valueOf(mItem.id));
        // Fixed record type for this screen's archive entry.
        params.put("type", "2");

        JSONObject data = new JSONObject();
        try {
            data.put("bloodSugar", mItem.bloodSugar);
            // The period sent is whatever text tvPeriod currently shows.
            data.put("measureTime", tvPeriod.getText().toString());
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed, and the partly filled object is still
            // sent.
            e.printStackTrace();
        }

        params.put("data", data.toString());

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
     * Created by a field initializer, so it binds to the looper of the thread that constructs the
     * fragment. The scan and GATT callbacks post here so that view work runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    // Order: clear measuring, fade the animation, upload, then display the value.
                    Log.e(TAG, "MSG_GET_DATA_SUCCESS " + mItem.bloodSugar);
                    mIsMeasuring = false;
                    endAnimation();
                    commitDataToService();
                    // "#.##" drops trailing zeros, so 5.0 shows as "5" and 16.7 as "16.7",
                    // followed by the unit string.
                    tvValue.setText(new DecimalFormat("#.##").format(mItem.bloodSugar) + getString(R.string.txt_health_home_health_blood_sugar_unit));
                    // If isBSNormal returns 0 the value is shown green; any other result shows it
                    // orange.
                    tvValue.setTextColor(ContextCompat.getColor(mActivity, (ItemHealthPerson.isBSNormal(mItem.bloodSugar) == 0) ? R.color.health_base_green : R.color.health_base_orange));
                    break;
                case MSG_SCAN_START:
                    if (!HealthDeviceSDK.getInstance().getBluetoothAdapter().isEnabled()) {
                        // The system asks the user. The answer returns through onActivityResult,
                        // which reposts this message on success.
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_ENABLE_BLUETOOTH);
                    } else {
                        // Disables the measure view so repeated taps cannot start overlapping
                        // scans while one is running.
                        layMeasure.setEnabled(false);
                        tvStatus.setText(R.string.txt_health_measure_contacting);
                        startAnimation();
                        HealthDeviceSDK.getInstance().startLeScan(mActivity, mScanCallback);
                    }
                    break;
                case MSG_SCAN_SUCCESS:
                    tvStatus.setText(R.string.txt_health_measure_measuring);
                    // Sends this command as soon as onLeScan has asked the controller to connect,
                    // before connection() has been called.
                    mController.writeCharacteristic(BlueToothDataUtils.getSystemDate((byte) 0x5a, (byte) 0x0A, (byte) 0x01));
                    break;
                case MSG_SCAN_ERROR:
                    // Scan failures re-enable the measure view so the user can retry.
                    layMeasure.setEnabled(true);
                    endAnimation();
                    ToastUtils.show(R.string.toast_health_measure_scan_error);
                    break;
                case MSG_GET_DATA_FAIL:
                    layMeasure.setEnabled(true);
                    endAnimation();
                    break;
                case MSG_CONNECT_ERROR:
                    endAnimation();
                    mIsMeasuring = false;
                    ToastUtils.show(R.string.toast_health_measure_connect_error);
                    Log.e(TAG, "MSG_CONNECT_ERROR");
                    break;
            }
        }
    };


    /**
     * Lets onSanStop tell a stop that follows a found device apart from a scan that ended empty.
     */
    private boolean mScanSuccess;
    LiteBluetoothScanCallback mScanCallback = new LiteBluetoothScanCallback("Bioland-BPM") {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "onLeScan");
            // The flag is set before stopScan so that a stop reported afterwards is not counted as
            // a failure.
            mScanSuccess = true;
            HealthDeviceSDK.getInstance().stopScan();
            mController.connect(device, mConnectCallback);
            mHandler.sendEmptyMessage(MSG_SCAN_SUCCESS);
        }

        @Override
        public void onScanError(String error) {
            Log.e(TAG, "onScanError");
            mHandler.sendEmptyMessage(MSG_SCAN_ERROR);
        }

        @Override
        public void onSanStop() {
            // A stop after a found device only clears the flag for the next scan. A stop with
            // nothing found ends the attempt as MSG_GET_DATA_FAIL.
            if (mScanSuccess) {
                mScanSuccess = false;
            } else {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);

            }
            Log.e(TAG, "onScanStop ");
        }

        @Override
        public void onPermissionsNeverAskAgain() {

            // Permission refusals are only logged, and no message is posted to mHandler.
            Log.e(TAG, "onPermissionsNeverAskAgain");

        }

        @Override
        public void onPermissionsDenied() {

            Log.e(TAG, "onPermissionsDenied");

        }
    };

    private LiteBluetoothGattCallback mConnectCallback = new LiteBluetoothGattCallback() {
        @Override
        public void connection(BluetoothGatt gatt) {
            Log.e(TAG, "connection");
            // Once connected, writes the glucose request frame built by getGlucoseValue.
            mController.writeCharacteristic(getGlucoseValue());
        }

        @Override
        public void onCharacteristicChanged(String macAddress, byte[] data) {
            Log.e(TAG, "onCharacteristicChanged: " + data);
            // Frames shorter than five bytes are ignored. Byte 2, read as unsigned, selects the
            // frame kind.
            if (data.length >= 5)
                switch (data[2] & 0x000000FF) {
                    case 0:
                        Log.e(TAG, "连接成功");
                        // Kind 0 answers by writing the glucose request again.
                        mController.writeCharacteristic(getGlucoseValue());
                        break;
                    case 3:
                        int l = data[9] & 0x000000FF;
                        int h = data[10] & 0x000000FF;
                        // The reading is a 16-bit value, low byte at index 9 and high byte at
                        // index 10, divided by 18 and rounded half-up to one decimal. For example,
                        // h=1 and l=44 give 300/18 = 16.666…, stored as 16.7, while h=0 and l=90
                        // give 5.0.
                        mItem.bloodSugar = Float.valueOf(new BigDecimal((256 * h + l) / 18f).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        break;
                }
        }

        @Override
        public void onConnectError(String error) {
            Log.e(TAG, "onConnectError");
            // A connect error fades the animation and clears mIsMeasuring.
            mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
        }

        @Override
        public void onDisconnect() {
            Log.e(TAG, "onDisconnect");
            // A disconnect is handled like a failed read: the measure view is re-enabled and the
            // animation fades.
            mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
        }

    };

    /**
     * Builds a 10-byte frame: three fixed bytes, then the local two-digit year, month (1–12, since
     * Calendar months start at 0), day, hour and minute, then two sum bytes.
     */
    private byte[] getGlucoseValue() {
        int num1 = 0, num2;
        int addby = 0;
        Calendar cal = Calendar.getInstance();
        // substring(2) of the four-digit year keeps its last two digits.
        int year = Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(2));
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DAY_OF_MONTH);
        int hrs = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Sums the three fixed bytes (90+11+5 = 106) and the five time fields. num1 is the
        // remainder mod 255 and num2 the quotient; for example, time fields summing to 200 give
        // addby 306, num1 51 and num2 1.
        addby = 0x5a + 0x0b + 0x05 + year + month + date + hrs + min;
        num1 = addby % 0xff;
        num2 = addby / 0xff;

        return new byte[]{0x5a, 0x0b, 0x05, (byte) year, (byte) month, (byte) date,
                (byte) hrs, (byte) min, (byte) num1, (byte) num2};
    }

    private void startAnimation() {
        // The animator is built once and reused. A running one is cancelled so that start() begins
        // again from 0.
        if (mCircleAnimator == null) {
            mCircleAnimator = new ValueAnimator().setDuration(1000);
            mCircleAnimator.setFloatValues(0f, 1f);
            mCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        } else if (mCircleAnimator.isRunning()) {
            mCircleAnimator.cancel();
        }
        // A one-second 0→1 cycle, repeated without end and mapped to 0–360 degrees, so the ring
        // spins until endAnimation cancels it.
        mCircleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                ivRotate.setRotation(360 * value);
            }
        });
        // Restores full opacity, because a previous endAnimation faded the view to 0.
        ivRotate.setAlpha(1);
        mCircleAnimator.start();
    }

    private void endAnimation() {
        if (mAlphaAnimator == null) {
            // A 400 ms fade from fully visible to invisible, built once and reused.
            mAlphaAnimator = ObjectAnimator.ofFloat(ivRotate, "alpha", 1f, 0f).setDuration(400);
        } else if (mAlphaAnimator.isRunning()) {
            mAlphaAnimator.cancel();
        }

        // Alpha is reset to 1 so the fade always starts from fully visible.
        ivRotate.setAlpha(1);

        mAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the fade finishes does the spin stop and the status text return to
                // the measure prompt.
                mCircleAnimator.cancel();
                tvStatus.setText(R.string.txt_health_measure_measure);
            }
        });

        mAlphaAnimator.start();
    }

    private void showPeriodDialog() {
        // The wheel starts on the first label while tvPeriod shows "未选择", and otherwise on the
        // period already chosen.
        if (tvPeriod.getText().toString().equals("未选择")) {
            wvTimePickerDate.setSelectionByItem("空腹");
        } else {
            wvTimePickerDate.setSelectionByItem(tvPeriod.getText().toString());
        }
        dialogPeriodPicker.show();
    }
}
