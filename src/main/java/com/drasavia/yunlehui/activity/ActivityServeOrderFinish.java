/*
 * Confirms a service order as finished, using a text note and photos, for the form id passed in
 * the intent. Commit requires at least one photo and some text. It then shows a waiting dialog,
 * uploads the local photos through TaskUploadImages, and after all URLs come back posts the form
 * id, the text and the URL list to the server. Closing the dialog cancels the tagged commit
 * request, and upload results that arrive after it is gone are ignored. On success the activity
 * returns RESULT_OK to its caller and closes.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterOrderGridView;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;
import com.drasavia.yunlehui.widget.MeasuredGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityServeOrderFinish extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    /**
     * Intent extra key for the form id; initVariable defaults it to 0 when absent.
     */
    private static final String INTENT_FORM_ID = "intent_form_id";

    private static final int REQUEST_CODE_SELECT_PHOTO = 1001;

    /**
     * Tag on the commit request so that onDismiss can cancel it.
     */
    private final String VOLLEY_TAG_COMMIT = "tag_commit_order";

    private RequestQueue mQueue;
    private Activity mActivity;
    private Dialog dialogWait;

    private int mFormId;
    private List<String> mImageUrls;

    /**
     * Local paths of the chosen photos; the picker result replaces the whole list.
     */
    private ArrayList<String> mImagePaths;
    private OnUploadImagesListener mOnUploadImagesListener;

    private EditText etText;
    private MeasuredGridView gvImages;
    private AdapterOrderGridView mAdapterImages;

    private View layBack;
    private View layCommit;

    /**
     * Started for a result, so the caller learns of success through RESULT_OK.
     */
    public static void redirectToActivity(Activity activity, int formId, int requestCode) {
        Intent intent = new Intent(activity, ActivityServeOrderFinish.class);
        intent.putExtra(INTENT_FORM_ID, formId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
                // The picker returns the full selection under "intent_images", replacing the
                // earlier list rather than adding to it.
                mImagePaths = data.getStringArrayListExtra("intent_images");
                mAdapterImages.notifyDataSetChanged(mImagePaths);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serve_order_finish);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The 9 matches the maximum the photo picker is opened with in onItemClick.
        mAdapterImages = new AdapterOrderGridView(mActivity, 0, 9);
        mOnUploadImagesListener = new OnUploadImagesListener();
        mFormId = getIntent().getIntExtra(INTENT_FORM_ID, 0);
        mImagePaths = new ArrayList<String>();
        mImageUrls =  new ArrayList<String>();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layCommit = findViewById(R.id.lay_title_commit);
        gvImages = (MeasuredGridView) findViewById(R.id.gv_serve_order_finish);
        etText = (EditText) findViewById(R.id.et_serve_order_finish);
        // This activity is the dialog's dismiss listener, which ties onDismiss to the waiting
        // dialog.
        dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCommit.setOnClickListener(this);
        gvImages.setOnItemClickListener(this);
    }

    private void bindData() {
        gvImages.setAdapter(mAdapterImages);
    }

    private void commitData() {
        // Photos are checked before text, so with both missing only the photo toast shows.
        if (mImagePaths.size() == 0) {
            ToastUtils.show(R.string.toast_serve_order_finish_image_empty);
        } else if (etText.getText().length() == 0) {
            ToastUtils.show(R.string.toast_serve_order_finish_text_empty);
        } else {
            dialogWait.show();
            // The upload path template includes the current time in milliseconds.
            new TaskUploadImages(mQueue).startUpload(mImagePaths,
                    "merchant/{year}/{mon}/from/{year}{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}",
                    mOnUploadImagesListener);
        }
    }

    private void commitToService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("formRecordId", mFormId + "");
        params.put("completionText", etText.getText().toString());
        // The URLs go as one JSON array string, for example ["u1","u2"].
        params.put("completionImages", new JSONArray(mImageUrls).toString());

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/formrecord/confirm-complete-order",
                params, new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String jsonResult) {
                        // Dismissing here also fires onDismiss, which cancels by tag.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(jsonResult);
                            if (responseBase.cn==0) {
                                ToastUtils.show(R.string.toast_order_commit_success);
                                // 确认完成服务-统计
                                YLHZhugeStatisticalTools.getInstance().setConfirmOrderEvent(mActivity);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // A non-zero code shows the server's message and keeps the screen
                                // open so the user can commit again.
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                }, VOLLEY_TAG_COMMIT);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layCommit) {
            commitData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position equal to the image count is the cell after the last photo. With 3 photos,
        // taps on 0 to 2 remove a photo and a tap on 3 opens the picker with the current paths.
        if (position == mAdapterImages.getImages().size()) {
            SelectPhotoActivity.redirectToActivity(this, mImagePaths,
                    9, REQUEST_CODE_SELECT_PHOTO);
        } else {
            // Tapping a photo removes it from the selection.
            mImagePaths.remove(position);
            mAdapterImages.notifyDataSetChanged(mImagePaths);
        }
    }

    /**
     * Only the failure and final-success callbacks act; the others are left empty.
     */
    class OnUploadImagesListener implements TaskUploadImages.OnUploadImagesListener {

        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            ToastUtils.show(R.string.toast_upload_failed);
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int total, int current, String imageUrl) {

        }

        @Override
        public void onSuccess(List<String> imageUrls) {
            // If the waiting dialog was closed during the upload, the URLs are dropped and nothing
            // is committed.
            if (!dialogWait.isShowing()) {
                return;
            }
            // Replaces the URLs of any earlier attempt so that only this upload's URLs are sent.
            mImageUrls.clear();
            mImageUrls.addAll(imageUrls);
            commitToService();
        }

        @Override
        public void onUploadImageError(String errorMsg) {
            ToastUtils.show(R.string.toast_upload_failed);
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {

        }
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Cancels the commit request by its tag whenever the waiting dialog closes, including
        // after a finished request.
        mQueue.cancelAll(VOLLEY_TAG_COMMIT);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue so no request dispatches after the activity is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }
}
