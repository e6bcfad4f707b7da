/*
 * Drives one blood-sugar reading for the person held by the hosting ActivityHealthMeasure, then
 * uploads it and shows it on screen. A tap on the measure view first needs a period label; the
 * picker dialog sets one and posts MSG_SCAN_START to mHandler. That message makes sure Bluetooth
 * is on, starts the spinning animation and asks the device SDK for a reading, passing this
 * fragment as listener. Each SDK callback only posts a message code, so all view and state changes
 * run in handleMessage. mIsMeasuring is shared by the handler and onClick to block a new start or
 * a period change while a reading is in progress.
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
import android.content.Intent;
import android.graphics.Color;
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
import com.briverix.library.listener.BloodSugarDataListener;
import com.briverix.library.operation.BloodSugarOperation;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthMeasure;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.WheelView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHealthMeasureBloodSugar extends Fragment implements View.OnClickListener, BloodSugarDataListener {

    /**
     * Bundle key under which getFragment stores the person.
     */
    private static final String ARG_PERSON = "arg_person";

    /**
     * Request code that onActivityResult matches to tell the Bluetooth-enable prompt apart from
     * other results.
     */
    private final int REQUEST_CODE_ENABLE_BLUETOOTH = 1033;

    /**
     * Codes in the 1001 range report reading results and codes in the 2001 range report scan and
     * connection state; each one is handled by a case in mHandler.
     */
    private static final int MSG_GET_DATA_SUCCESS = 1001;
    private static final int MSG_GET_DATA_END = 1002;

    private static final int MSG_SCAN_START = 2001;
    private static final int MSG_SCAN_ERROR = 2002;
    private static final int MSG_DISCONNECT = 2003;
    private static final int MSG_CONNECT_ERROR = 2004;
    private static final int MSG_PERMISSION_DENIED = 2005;


    private View mView;
    private ActivityHealthMeasure mActivity;
    private ItemHealthPerson mItem;

    private View layMeasure;
    private ImageView ivRotate;
    private TextView tvStatus;
    private TextView tvValue;
    private View layPeriod;
    private TextView tvPeriod;
    private View laySwitch;

    private Dialog dialogWait;

    private ObjectAnimator mAlphaAnimator;
    private ValueAnimator mCircleAnimator;

    private RequestQueue mQueue;

    private Dialog dialogPeriodPicker;
    private View tvTimePickerCancel;
    private View tvTimePickerConfirm;
    private WheelView wvTimePickerDate;
    /**
     * Last label reported by the wheel's onSelected; the confirm button copies it into tvPeriod.
     */
    private String mPeriod;


    /**
     * Set when a scan starts and cleared by success, disconnect, scan error, connect error and
     * permission-denied messages; onClick ignores measure and period taps while it is true.
     */
    private boolean mIsMeasuring;

    /**
     * Builds the fragment and stores the person under ARG_PERSON in its arguments.
     */
    public static FragmentHealthMeasureBloodSugarNew getFragment(ItemHealthPerson item) {
        FragmentHealthMeasureBloodSugarNew fragment = new FragmentHealthMeasureBloodSugarNew();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PERSON, item);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SCAN_START:
                    try {
                        // Any exception from getting the adapter or starting the SDK call is
                        // printed and swallowed, so a failed start shows no toast.
                        BluetoothAdapter mBluetoothAdapter = HealthDeviceSDK.getInstance().getBluetoothAdapter();

                        // If Bluetooth is off, nothing starts here; onActivityResult posts
                        // MSG_SCAN_START again once the user accepts the prompt.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
                        } else {
                            tvStatus.setText(R.string.txt_health_measure_measuring);
                            mIsMeasuring = true;
                            startAnimation();
                            // Passes this fragment as the listener, so the reading and any error
                            // come back through the callbacks at the end of the class.
                            BloodSugarOperation.getBloodSugarOperation().getBloodSugar(mActivity, FragmentHealthMeasureBloodSugar.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Only stops the animation and leaves mIsMeasuring unchanged.
                case MSG_GET_DATA_END:
                    endAnimation();
                    Log.e("devlog", "MSG_GET_DATA_END");
                    break;
                case MSG_GET_DATA_SUCCESS:
                    Log.e("devlog", "MSG_GET_DATA_SUCCESS " + mItem.bloodSugar);
                    mIsMeasuring = false;
                    endAnimation();
                    // Upload runs before the value is drawn; it reads mItem.bloodSugar, which
                    // onReceiveBloodSugarResult set before posting this message.
                    commitDataToService();
                    // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so
                    // 5.678 shows as 5.68 and 6.0 as 6, followed by the unit string.
                    tvValue.setText(new DecimalFormat("#.##").format(mItem.bloodSugar) + getString(R.string.txt_health_home_health_blood_sugar_unit));
                    // Green when isBSNormal returns 0, orange for any other return value.
                    tvValue.setTextColor(ContextCompat.getColor(mActivity, ItemHealthPerson.isBSNormal(mItem.bloodSugar) == 0 ? R.color.health_base_green : R.color.health_base_orange));
                    break;
                case MSG_DISCONNECT:
                    endAnimation();
                    mIsMeasuring = false;
                    Log.e("devlog", "MSG_DISCONNECT");
                    break;
                case MSG_SCAN_ERROR:
                    endAnimation();
                    mIsMeasuring = false;
                    ToastUtils.show(R.string.toast_health_measure_scan_error);
                    Log.e("devlog", "MSG_SCAN_ERROR");
                    break;
                case MSG_CONNECT_ERROR:
                    endAnimation();
                    mIsMeasuring = false;
                    ToastUtils.show(R.string.toast_health_measure_connect_error);
                    Log.e("devlog", "MSG_CONNECT_ERROR");
                    break;
                case MSG_PERMISSION_DENIED:
                    endAnimation();
                    mIsMeasuring = false;
                    Log.e("devlog", "MSG_PERMISSION_DENIED");
                    break;

            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled prompt sends nothing, so the screen stays idle until the next tap.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initVariable must run before initView because the dialogs built in initView need
        // mActivity, and initListener must run last because it uses the views found in initView.
        mView = inflater.inflate(R.layout.fragment_health_measure_blood_sugar, null);
        initVariable();
        initView();
        initListener();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void initVariable() {
        mActivity = (ActivityHealthMeasure) getActivity();
        // Takes the person from the hosting activity rather than from the fragment arguments.
        mQueue = mActivity.getRequestQueue();
        mItem = mActivity.getPersonItem();


    }

    private void initView() {
        layMeasure = mView.findViewById(R.id.iv_health_measure_measure);
        ivRotate = (ImageView) mView.findViewById(R.id.iv_health_measure_rotate);
        tvStatus = (TextView) mView.findViewById(R.id.tv_health_measure_status);
        tvValue = (TextView) mView.findViewById(R.id.tv_health_measure_value_blood_sugar);
        layPeriod = mView.findViewById(R.id.lay_health_measure_blood_sugar_period);
        tvPeriod = (TextView) mView.findViewById(R.id.tv_health_measure_blood_sugar_period);
        laySwitch = mView.findViewById(R.id.iv_health_measure_switch);
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);

        initPeriodPickerDialog();
    }

    private void initPeriodPickerDialog() {
        dialogPeriodPicker = new Dialog(mActivity, R.style.CustomDialog);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_health_measure_blood_sugar_period_picker, null);
        tvTimePickerCancel = view.findViewById(R.id.tv_health_measure_blood_sugar_period_picker_cancel);
        tvTimePickerConfirm = view.findViewById(R.id.tv_health_measure_blood_sugar_period_picker_confirm);
        wvTimePickerDate = (WheelView) view.findViewById(R.id.wv_health_measure_blood_sugar_period_picker);


        tvTimePickerCancel.setOnClickListener(this);
        tvTimePickerConfirm.setOnClickListener(this);
        wvTimePickerDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mPeriod = item;
            }
        });


        dialogPeriodPicker.setContentView(view);

        // Puts the picker at the bottom of the screen at full width, with height set by its
        // content.
        Window dialogWindow = dialogPeriodPicker.getWindow();
        assert dialogWindow != null;
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM);

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.CustomShareDialogAnimation);

        wvTimePickerDate.setOffset(2);
        // The six period labels; the first is the default selection when no period has been chosen
        // yet.
        wvTimePickerDate.setItems(Arrays.asList("空腹", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后"));

    }

    private void initListener() {
        layMeasure.setOnClickListener(this);
        laySwitch.setOnClickListener(this);
        layPeriod.setOnClickListener(this);
    }


    /**
     * Posts the reading with type "2" and a JSON data field holding the value and the period label
     * shown in tvPeriod. The wait dialog is shown first and closed on both success and error; the
     * response body is not read.
     */
    private void commitDataToService() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("healthUserId", String.valueOf(mItem.id));
        params.put("type", "2");
        JSONObject data = new JSONObject();
        try {
            data.put("bloodSugar", mItem.bloodSugar);
            data.put("measureTime", tvPeriod.getText().toString());
        } catch (JSONException e) {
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
     * Builds the spinner once and reuses it: each one-second cycle maps 0 to 1 onto 0 to 360
     * degrees, so an animated value of 0.25 turns ivRotate 90 degrees, and it repeats until
     * cancelled.
     */
    private void startAnimation() {
        if (mCircleAnimator == null) {
            mCircleAnimator = new ValueAnimator().setDuration(1000);
            mCircleAnimator.setFloatValues(0.0f, 1.0f);
            mCircleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (mCircleAnimator.isRunning()) {
            mCircleAnimator.cancel();
        }

        mCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ValueAnimator.RESTART);

        mCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatorValue = (float) valueAnimator.getAnimatedValue();
                ivRotate.setRotation(animatorValue * 360);
            }
        });

        // Restores full opacity, since endAnimation's fade leaves the icon at alpha 0.
        ivRotate.setAlpha(1);
        mCircleAnimator.start();

    }

    /**
     * Fades the icon from opaque to clear over 400 ms; only when the fade ends is the spinner
     * cancelled and the status text set back to the idle label.
     */
    private void endAnimation() {

        if (mAlphaAnimator == null) {
            mAlphaAnimator = ObjectAnimator.ofFloat(ivRotate, "alpha", 1f, 0f).setDuration(400);
        }
        if (mAlphaAnimator.isRunning()) {
            mAlphaAnimator.cancel();
        }
        // Resets alpha so the fade always starts from fully opaque even if an earlier fade was cut
        // short.
        ivRotate.setAlpha(1);


        mAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCircleAnimator.cancel();
                tvStatus.setText(R.string.txt_health_measure_measure);
            }
        });

        mAlphaAnimator.start();

    }

    /**
     * Preselects the first label when tvPeriod still shows the placeholder text, otherwise the
     * period already chosen.
     */
    private void showPeriodDialog() {
        if (tvPeriod.getText().toString().equals("未选择")) {
            wvTimePickerDate.setSelectionByItem("空腹");
        } else {
            wvTimePickerDate.setSelectionByItem(tvPeriod.getText().toString());
        }
        dialogPeriodPicker.show();
    }


    @Override
    public void onClick(View v) {
        // With no period chosen yet, the measure tap opens the picker instead, and measuring
        // starts from the confirm button.
        if (v == layMeasure) {
            if (!mIsMeasuring) {
                if (tvPeriod.getText().toString().equals("未选择")) {
                    showPeriodDialog();
                } else {
                    mHandler.sendEmptyMessage(MSG_SCAN_START);
                }
            }
        } else if (v == laySwitch) {
            // Asks the host activity to show page 0.
            mActivity.switchPage(0);
        } else if (v == layPeriod) {
            if (!mIsMeasuring) {
                showPeriodDialog();
            }
        } else if (v == tvTimePickerCancel) {
            dialogPeriodPicker.dismiss();
        } else if (v == tvTimePickerConfirm) {
            dialogPeriodPicker.dismiss();
            // Copies the last wheel selection into the label and turns it dark grey to mark it as
            // chosen, then starts measuring at once.
            tvPeriod.setText(mPeriod);
            tvPeriod.setTextColor(Color.parseColor("#333333"));
            mHandler.sendEmptyMessage(MSG_SCAN_START);
        }
    }


    @Override
    public void onReceiveBloodSugarResult(float bloodSugar) {
        mItem.bloodSugar = bloodSugar;
        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
    }

    @Override
    public void onScanError() {
        mHandler.sendEmptyMessage(MSG_SCAN_ERROR);
    }

    @Override
    public void onDisconnect() {
        mHandler.sendEmptyMessage(MSG_DISCONNECT);
    }

    @Override
    public void onPermissionDenied() {
        mHandler.sendEmptyMessage(MSG_PERMISSION_DENIED);
    }

    @Override
    public void onNeverAskAgain() {
        // Treated the same as a plain denial.
        mHandler.sendEmptyMessage(MSG_PERMISSION_DENIED);
    }

    @Override
    public void onConnectError() {
        mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
    }

}
