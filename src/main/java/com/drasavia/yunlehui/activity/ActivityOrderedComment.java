/*
 * Lets the user rate a finished order on quality, speed and attitude, add a free-text comment,
 * post the review and report success back to the caller. redirectToActivity starts it for a result
 * with the form record id. commitToService checks the three levels, then sends one POST. On an
 * accepted reply it logs a statistics event, sets RESULT_OK and finishes. The commit button is
 * disabled while a post is in flight.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.OrderedReviewLevelView;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityOrderedComment extends BaseActivity implements View.OnClickListener {

    //-------------------------------------------------------
    // parameter keys
    //-------------------------------------------------------
    private static final String INTENT_FORM_ID = "intent_form_id";

    //-------------------------------------------------------
    // variables
    //-------------------------------------------------------
    private Activity mActivity;
    /**
     * Volley queue for the review post; stopped in onDestroy so pending requests are dropped when
     * the screen goes.
     */
    private RequestQueue mQueue;
    private Dialog dialogWait;
    /**
     * Id of the order record under review, sent as formRecordId; 0 if the extra is missing.
     */
    private int mFormId;

    //-------------------------------------------------------
    // view variables
    //-------------------------------------------------------
    private View layBack;
    private View layCommit;
    /**
     * Three rating views; getCurrentLevelInt returning -1 means no level has been chosen yet.
     */
    private OrderedReviewLevelView layQuality;
    private OrderedReviewLevelView laySpeed;
    private OrderedReviewLevelView layAttitude;
    private EditText et;

    //-------------------------------------------------------
    // override methods
    //-------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordered_comment);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    //-------------------------------------------------------
    // initialize methods
    //-------------------------------------------------------
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mFormId = getIntent().getIntExtra(INTENT_FORM_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layCommit = findViewById(R.id.lay_title_commit);
        layQuality = (OrderedReviewLevelView) findViewById(R.id.lay_ordered_comment_quality);
        laySpeed = (OrderedReviewLevelView) findViewById(R.id.lay_ordered_comment_speed);
        layAttitude = (OrderedReviewLevelView) findViewById(R.id.lay_ordered_comment_attitude);
        et = (EditText) findViewById(R.id.et_ordered_comment);

        // No listener is passed, and the post below carries no tag, so closing the dialog does not
        // cancel a request.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCommit.setOnClickListener(this);
    }

    private void bindData() {

    }

    //-------------------------------------------------------
    // request service
    //-------------------------------------------------------

    /**
     * 将评论结果提交给服务器
     */
    private void commitToService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Levels are checked in fixed order: quality, then speed, then attitude. The first missing
        // one shows its own toast and returns before any dialog or request. With quality 4 and
        // speed -1 it stops at speed, even if attitude is also missing.
        if (layQuality.getCurrentLevelInt() == -1) {
            ToastUtils.show(R.string.toast_ordered_comment_empty_quality);
            return;
        }
        params.put("quality", "" + layQuality.getCurrentLevelInt());
        if (laySpeed.getCurrentLevelInt() == -1) {
            ToastUtils.show(R.string.toast_ordered_comment_empty_speed);
            return;
        }
        params.put("speed", "" + laySpeed.getCurrentLevelInt());
        if (layAttitude.getCurrentLevelInt() == -1) {
            ToastUtils.show(R.string.toast_ordered_comment_empty_attitude);
            return;
        }
        params.put("attitude", "" + layAttitude.getCurrentLevelInt());
        params.put("formRecordId", "" + mFormId);
        // The comment text is sent as typed and may be empty.
        params.put("comment", et.getText().toString());

        // The dialog and the disabled button last until a reply arrives; disabling stops a second
        // tap from sending a duplicate review.
        dialogWait.show();
        layCommit.setEnabled(false);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/form/order-revaluate",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        // The button is enabled again on every outcome, so a rejected or failed
                        // post can be retried.
                        layCommit.setEnabled(true);
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_order_commit_success);
                                // The statistics event records the form id and the three levels
                                // read from the views at reply time.
                                YLHZhugeStatisticalTools.setSubmitCommentEvent(mActivity, mFormId, layQuality.getCurrentLevelInt(), laySpeed.getCurrentLevelInt(), layAttitude.getCurrentLevelInt());
                                // RESULT_OK tells the caller that a review was accepted; leaving
                                // by the back control gives the default result.
                                setResult(RESULT_OK);
                                finish();
                            }
                            else {
                                ToastUtils.show(base.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        layCommit.setEnabled(true);
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    //-------------------------------------------------------
    // listeners
    //-------------------------------------------------------
    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        }
        else if (view == layCommit) {
            commitToService();
        }
    }

    //-------------------------------------------------------
    // static methods
    //-------------------------------------------------------

    /**
     * 将当前Activity跳转到Activity中.
     */
    public static void redirectToActivity(Activity activity, int formId, int requestCode) {
        // Started for a result, so the caller's onActivityResult receives requestCode together
        // with RESULT_OK after an accepted review.
        Intent intent = new Intent(activity, ActivityOrderedComment.class);
        intent.putExtra(INTENT_FORM_ID, formId);
        activity.startActivityForResult(intent, requestCode);
    }
}
