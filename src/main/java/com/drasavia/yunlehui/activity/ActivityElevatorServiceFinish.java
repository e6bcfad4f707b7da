/*
 * Shows one elevator service record and collects the finish report for it: whether adjustment and
 * cleaning were done, each with a free-text remark. The record arrives either serialized in the
 * launching intent or as an id only. In both cases onResume fetches it again by id, stores it in
 * mItem and redraws through the handler. mAdjustFinished and mCleanFinished hold the two choices.
 * Row clicks set them and refreshCheckButtons redraws them. Commit checks both choices and the
 * loaded record, then posts them with the record's current status, and closes the screen when the
 * server reports success.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemElevatorService;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityElevatorServiceFinish extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by the two redirectToActivity overloads and initVariable.
     */
    private static final String INTENT_ID = "intent_id";
    private static final String INTENT_ITEM = "intent_item";

    private Activity mActivity;

    private Dialog dialogWait;

    private RequestQueue mQueue;

    /**
     * Set from the intent if a serialized item was passed, and replaced by each successful fetch;
     * null until one of these happens.
     */
    private ItemElevatorService mItem;
    /**
     * Record id sent to the server on every fetch; 0 when the activity was started without the id
     * extra.
     */
    private int mId;

    private View layBack;
    private View tvCommit;

    private View layHeader;

    private ImageView ivGarden;
    private TextView tvGarden;
    private ImageView ivType;
    private TextView tvType;
    private TextView tvName;
    private TextView tvRemark;
    private TextView tvCommitTime;
    private View layStatus;
    private TextView tvStatus;

    //校正维护结果
    private View layAdjustFinished;
    private TextView tvAdjustFinished;
    private ImageView ivAdjustFinished;
    private View layAdjustNotFinish;
    private TextView tvAdjustNotFinish;
    private ImageView ivAdjustNotFinish;
    private EditText etAdjustRemark;
    //清洁
    private View layCleanFinished;
    private TextView tvCleanFinished;
    private ImageView ivCleanFinished;
    private View layCleanNotFinish;
    private TextView tvCleanNotFinish;
    private ImageView ivCleanNotFinish;
    private EditText etCleanRemark;

    /**
     * Only message the handler acts on; any other what value is ignored.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;

    /**
     * Three-state choices: -1 means not chosen yet, 1 means finished, 0 means not finished. Commit
     * is refused while either is still -1.
     */
    private int mAdjustFinished = -1;
    private int mCleanFinished = -1;

    /**
     * Starts the screen with only a record id, so nothing is drawn until the fetch in onResume
     * succeeds. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void redirectToActivity(Context context, int id) {
        Intent intent = new Intent(context, ActivityElevatorServiceFinish.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ID, id);
        context.startActivity(intent);
    }


    /**
     * Passes the whole item as well as its id, so the header can be drawn in onCreate before the
     * server copy arrives.
     */
    public static void redirectToActivity(Context context, ItemElevatorService item) {
        Intent intent = new Intent(context, ActivityElevatorServiceFinish.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_ID, item.id);
        context.startActivity(intent);
    }


    /**
     * The order matters: views must be found before listeners are set, and bindData calls
     * refreshUI, which writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevator_service_finish);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    /**
     * Runs on every resume, including the first one after onCreate, so the record is reloaded each
     * time the screen comes back.
     */
    @Override
    public void onResume() {

        getDataFromService();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops this screen's own queue, which initVariable created.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        // Missing extra gives 0, and that 0 is what getDataFromService then posts as the id.
        mId = getIntent().getIntExtra(INTENT_ID, 0);
        if (getIntent().hasExtra(INTENT_ITEM)) {
            mItem = (ItemElevatorService) getIntent().getSerializableExtra(INTENT_ITEM);
        }
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvCommit = findViewById(R.id.lay_title_commit);
        layHeader = findViewById(R.id.lay_elevator_finish_header);

        ivGarden = (ImageView) findViewById(R.id.iv_elevator_item_garden);
        tvGarden = (TextView) findViewById(R.id.tv_elevator_item_garden);
        ivType = (ImageView) findViewById(R.id.iv_elevator_item_type);
        tvType = (TextView) findViewById(R.id.tv_elevator_item_type);
        tvName = (TextView) findViewById(R.id.tv_elevator_item_name);
        tvRemark = (TextView) findViewById(R.id.tv_elevator_item_remark);
        tvCommitTime = (TextView) findViewById(R.id.tv_elevator_item_commit_time);
        layStatus = findViewById(R.id.lay_elevator_item_status);
        tvStatus = (TextView) findViewById(R.id.tv_elevator_item_status);

        layAdjustFinished = findViewById(R.id.lay_elevator_finish_adjust_finished);
        ivAdjustFinished = (ImageView) findViewById(R.id.iv_elevator_finish_adjust_finished);
        tvAdjustFinished = (TextView) findViewById(R.id.tv_elevator_finish_adjust_finished);
        layAdjustNotFinish = findViewById(R.id.lay_elevator_finish_adjust_not_finish);
        ivAdjustNotFinish = (ImageView) findViewById(R.id.iv_elevator_finish_adjust_not_finish);
        tvAdjustNotFinish = (TextView) findViewById(R.id.tv_elevator_finish_adjust_not_finish);
        etAdjustRemark = (EditText) findViewById(R.id.et_elevator_finish_adjust_remark);

        layCleanFinished = findViewById(R.id.lay_elevator_finish_clean_finished);
        ivCleanFinished = (ImageView) findViewById(R.id.iv_elevator_finish_clean_finished);
        tvCleanFinished = (TextView) findViewById(R.id.tv_elevator_finish_clean_finished);
        layCleanNotFinish = findViewById(R.id.lay_elevator_finish_clean_not_finish);
        ivCleanNotFinish = (ImageView) findViewById(R.id.iv_elevator_finish_clean_not_finish);
        tvCleanNotFinish = (TextView) findViewById(R.id.tv_elevator_finish_clean_not_finish);
        etCleanRemark = (EditText) findViewById(R.id.et_elevator_finish_clean_remark);

        // One progress dialog is shared by both requests. Each shows it before posting and
        // dismisses it in both the success and error callbacks.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
        layStatus.setOnClickListener(this);

        layAdjustFinished.setOnClickListener(this);
        layAdjustNotFinish.setOnClickListener(this);
        layCleanFinished.setOnClickListener(this);
        layCleanNotFinish.setOnClickListener(this);
    }

    /**
     * Draws the intent copy right away when there is one; with an id-only launch the header stays
     * empty until the fetch returns.
     */
    private void bindData() {
        if (mItem != null) {
            refreshUI();
        }
    }


    /**
     * Created with the activity and bound to the thread that created it, so refreshUI runs there
     * when the fetch posts MSG_GET_DATA_SUCCESS.
     */
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshUI();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Assumes mItem is not null, which both callers ensure: bindData checks it, and the handler is
     * only messaged right after mItem is assigned.
     */
    private void refreshUI() {
        ImageUtils.loadImage(mActivity, mItem.gardenLogo, ivGarden, R.drawable.default_img);
        tvGarden.setText(mItem.gardenName);

        // Type 1 is the emergent case. For example, type 1 with status 2 shows the emergent icon
        // in orange, while type 1 with status 5 shows the finished icon in grey. Any other type
        // hides the icon and shows the normal label.
        if (mItem.type == 1) {
            ivType.setVisibility(View.VISIBLE);
            tvType.setText(R.string.txt_elevator_service_type_emergent);
            if (mItem.status <= 3) {
                ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent);
                tvType.setTextColor(Color.parseColor("#ff4200"));
            } else {
                ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent_finished);
                tvType.setTextColor(Color.parseColor("#999999"));
            }
        } else {
            ivType.setVisibility(View.GONE);
            tvType.setText(R.string.txt_elevator_service_type_normal);

        }

        tvName.setText(mItem.name);

        // TextUtils.isEmpty treats both null and an empty remark as absent, so the placeholder
        // text is shown instead.
        if (!TextUtils.isEmpty(mItem.remark)) {
            tvRemark.setText(mItem.remark);
        } else {
            tvRemark.setText("无");
        }
        tvCommitTime.setText(mActivity.getString(R.string.txt_elevator_service_commit_time) +
                TimeUtils.formatElevatorServiceCommitTime(mItem.insertTime));

        // Statuses 1 to 3 share white text on the button background. 4 and 6 are bold coloured
        // text on a transparent background, and 5 is plain grey. Any other value leaves the text
        // and style from the previous draw.
        if (mItem.status == 1) {
            tvStatus.setText(R.string.txt_elevator_service_status_set_out);
            tvStatus.setTextColor(Color.WHITE);
            tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
            tvStatus.setTypeface(null, Typeface.NORMAL);
        } else if (mItem.status == 2) {
            tvStatus.setText(R.string.txt_elevator_service_status_start);
            tvStatus.setTextColor(Color.WHITE);
            tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
            tvStatus.setTypeface(null, Typeface.NORMAL);
        } else if (mItem.status == 3) {
            tvStatus.setText(R.string.txt_elevator_service_status_end);
            tvStatus.setTextColor(Color.WHITE);
            tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
            tvStatus.setTypeface(null, Typeface.NORMAL);
        } else if (mItem.status == 4) {
            tvStatus.setText(R.string.txt_elevator_service_status_checking);
            tvStatus.setTextColor(Color.parseColor("#288eff"));
            tvStatus.setBackgroundColor(Color.TRANSPARENT);
            tvStatus.setTypeface(null, Typeface.BOLD);
        } else if (mItem.status == 5) {
            tvStatus.setText(R.string.txt_elevator_service_status_check_success);
            tvStatus.setTextColor(Color.parseColor("#999999"));
            tvStatus.setBackgroundColor(Color.TRANSPARENT);
            tvStatus.setTypeface(null, Typeface.NORMAL);
        } else if (mItem.status == 6) {
            tvStatus.setText(R.string.txt_elevator_service_status_check_fail);
            tvStatus.setTextColor(Color.parseColor("#ff443d"));
            tvStatus.setBackgroundColor(Color.TRANSPARENT);
            tvStatus.setTypeface(null, Typeface.BOLD);
        }

        // Hidden whatever the status, so the status label set above is not shown on this screen.
        layStatus.setVisibility(View.GONE);
    }

    /**
     * Each group is drawn as two rows, and only the row that matches the stored value is blue with
     * the checked icon. For example, after clicking adjust finished and then adjust not finished,
     * mAdjustFinished goes from 1 to 0 and only the second row stays highlighted. A value of -1
     * leaves both rows grey.
     */
    private void refreshCheckButtons() {
        if (mAdjustFinished == 1) {
            tvAdjustFinished.setTextColor(Color.parseColor("#288eff"));
            ivAdjustFinished.setImageResource(R.drawable.ic_elevator_service_finish_checked);
        } else {
            tvAdjustFinished.setTextColor(Color.parseColor("#808080"));
            ivAdjustFinished.setImageResource(R.drawable.ic_elevator_service_finish_not_check);
        }

        if (mAdjustFinished == 0) {
            tvAdjustNotFinish.setTextColor(Color.parseColor("#288eff"));
            ivAdjustNotFinish.setImageResource(R.drawable.ic_elevator_service_finish_checked);
        } else {
            tvAdjustNotFinish.setTextColor(Color.parseColor("#808080"));
            ivAdjustNotFinish.setImageResource(R.drawable.ic_elevator_service_finish_not_check);
        }

        if (mCleanFinished == 1) {
            tvCleanFinished.setTextColor(Color.parseColor("#288eff"));
            ivCleanFinished.setImageResource(R.drawable.ic_elevator_service_finish_checked);
        } else {
            tvCleanFinished.setTextColor(Color.parseColor("#808080"));
            ivCleanFinished.setImageResource(R.drawable.ic_elevator_service_finish_not_check);
        }

        if (mCleanFinished == 0) {
            tvCleanNotFinish.setTextColor(Color.parseColor("#288eff"));
            ivCleanNotFinish.setImageResource(R.drawable.ic_elevator_service_finish_checked);
        } else {
            tvCleanNotFinish.setTextColor(Color.parseColor("#808080"));
            ivCleanNotFinish.setImageResource(R.drawable.ic_elevator_service_finish_not_check);
        }
    }

    private void getDataFromService() {
        dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Adds the record id to the shared base parameters that VolleyUtils supplies.
        params.put("id", String.valueOf(mId));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/Elevator/getOneRecord", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                            // A cn of 0 means success. Any other value shows the server's message
                            // and leaves mItem and the screen as they were.
                            if (item.cn != 0) {
                                ToastUtils.show(item.message);
                            } else {
                                // The record is read from the record object inside the response
                                // data, then drawn through the handler rather than directly.
                                mItem = ItemElevatorService.parserItem(JsonParserBase.getJSONObject(item.data, "record"));
                                mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                            }
                        } catch (JSONException e) {
                            // A response that cannot be parsed is reported to the user as a
                            // network error.
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }


    /**
     * The checks run in order and stop at the first one that fails, so a missing adjustment choice
     * is reported before a missing cleaning choice.
     */
    private void commitToService() {
        if (mAdjustFinished == -1) {
            ToastUtils.show(R.string.toast_elevator_service_finish_adjust_not_choose);
        } else if (mCleanFinished == -1) {
            ToastUtils.show(R.string.toast_elevator_service_finish_clean_not_choose);
        } else if (mItem == null) {
            ToastUtils.show(R.string.toast_network_error);
        } else {
            dialogWait.show();

            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("id", String.valueOf(mItem.id));
            // Sends the status as it was last loaded; this screen never changes it.
            params.put("status", String.valueOf(mItem.status));
            params.put("adjustment", String.valueOf(mAdjustFinished));
            // Remarks are sent exactly as typed and may be empty strings.
            params.put("adjustmentRemark", etAdjustRemark.getText().toString());
            params.put("clean", String.valueOf(mCleanFinished));
            params.put("cleanRemark", etCleanRemark.getText().toString());

            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/Elevator/changeRecordStatus", params,
                    new VolleyUtils.OnResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            dialogWait.dismiss();
                            try {
                                ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                                // The server message is shown for both success and failure; only a
                                // cn of 0 closes the screen.
                                ToastUtils.show(item.message);

                                if (item.cn == 0) {
                                    finish();
                                }
                            } catch (JSONException e) {
                                ToastUtils.show(R.string.toast_network_error);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            dialogWait.dismiss();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    });
        }
    }


    /**
     * Matches the clicked view by reference. Choosing a row overwrites the earlier choice for that
     * group and redraws all four rows.
     */
    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvCommit) {
            commitToService();
        } else if (v == layAdjustFinished) {
            mAdjustFinished = 1;
            refreshCheckButtons();
        } else if (v == layAdjustNotFinish) {
            mAdjustFinished = 0;
            refreshCheckButtons();
        } else if (v == layCleanFinished) {
            mCleanFinished = 1;
            refreshCheckButtons();
        } else if (v == layCleanNotFinish) {
            mCleanFinished = 0;
            refreshCheckButtons();
        }
    }
}
