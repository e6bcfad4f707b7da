/*
 * Builds an order form screen from a serialized form description, checks the user's answers and
 * submits them with Volley. Each form row becomes one inflated view in the content layout, and
 * image rows also keep their own grid adapter and list of picked photos, keyed by row index. On
 * commit, the rows are validated in form order and their text and choice answers are collected
 * into a key-to-value map. Then any picked photos are uploaded, their URLs are placed into that
 * map row by row, and the map is posted as JSON. The wait dialog ties the steps together: closing
 * it cancels the post, and a finished upload is ignored once it has closed.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterOrderGridView;
import com.drasavia.yunlehui.entity.ItemOrderForm;
import com.drasavia.yunlehui.entity.ItemOrderRow;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;
import com.drasavia.yunlehui.view.OrderSelectLayout;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.ScrollEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderCommit extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    private static final String INTENT_FORM = "intent_form";
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

    private static final int REQUEST_CODE_SELECT_PHOTO = 1001;

    private TextView tvTitle;
    private View layBack, layCommit;
    private LinearLayout layContent;

    /**
     * Deserialized form whose rows drive both the views built in bindData and the checks in
     * checkContent.
     */
    private ItemOrderForm mForm;

    private Activity mActivity;
    private Dialog dialogWait;
    private int mMerchantId, mMerchantServiceId;
    private RequestQueue mQueue;
    private final String VOLLEY_TAG_COMMIT = "tag_commit_order";
    /**
     * Keyed by each image row's index; filled in addLoadImage and used to refresh a row's grid
     * after picking or removing photos.
     */
    private SparseArray<AdapterOrderGridView> mImageGridAdapters;
    /**
     * Paths of picked photos per image row index. addLoadImage stores an empty list for every
     * Image and Images row, so commitData and onItemClick never read a missing entry for those
     * rows.
     */
    private SparseArray<ArrayList<String>> mSelectImageLists;
    /**
     * Index of the image row tapped last, set in onItemClick before the photo picker opens, so
     * onActivityResult knows which row the returned photos belong to.
     */
    private int mCurrentImageRowId;
    /**
     * Answers sent as formData: a String for text rows, a JSONArray of options for choice rows,
     * and a JSONArray of uploaded URLs for image rows.
     */
    private Map<String, Object> mCommitForm;
    private TaskUploadImages.OnUploadImagesListener mOnUploadFormImageListener;

    /**
     * The form travels as a Serializable extra. FLAG_ACTIVITY_NEW_TASK lets a Context that is not
     * an Activity start this screen.
     */
    public static void redirectToActivity(Context context, ItemOrderForm form, int merchantId, int serviceId) {
        Intent intent = new Intent(context, ActivityOrderCommit.class);
        intent.putExtra(INTENT_FORM, form);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, serviceId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
                ArrayList<String> images = data.getStringArrayListExtra("intent_images");
                // Replaces the row's whole photo list with the picker's result rather than
                // appending to it.
                mSelectImageLists.put(mCurrentImageRowId, images);
                mImageGridAdapters.get(mCurrentImageRowId).notifyDataSetChanged(images);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue on destroy stops any request still pending, so no callback reaches
        // the finished screen.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnUploadFormImageListener = new OnUploadFormImageListener();

        mForm = (ItemOrderForm) getIntent().getSerializableExtra(INTENT_FORM);
        // Missing merchant or service ids fall back to 0 and are still sent as "0".
        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
        mImageGridAdapters = new SparseArray<>();
        mSelectImageLists = new SparseArray<>();
        mCommitForm = new HashMap<>();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        layBack = findViewById(R.id.lay_title_back);
        layCommit = findViewById(R.id.lay_title_commit);
        layContent = (LinearLayout) findViewById(R.id.lay_order_content);

        // The second argument is this activity, whose onDismiss cancels the tagged commit request.
        dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCommit.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(mForm.name);
        // Adds one child view per row in list order for the six handled types, which checkContent
        // relies on when it pairs child i with row i.
        for (int i = 0; i < mForm.rows.size(); i++) {
            ItemOrderRow row = mForm.rows.get(i);
            if (row.type == ItemOrderRow.Type.Text) {
                addSingleLineInput(row);
            } else if (row.type == ItemOrderRow.Type.TextArea) {
                addMultiLineInput(row);
            } else if (row.type == ItemOrderRow.Type.Radio) {
                addSelect(row);
            } else if (row.type == ItemOrderRow.Type.Check) {
                addSelect(row);
            } else if (row.type == ItemOrderRow.Type.Image) {
                addLoadImage(row);
            } else if (row.type == ItemOrderRow.Type.Images) {
                addLoadImage(row);
            }
        }
    }

    private void addSingleLineInput(ItemOrderRow row) {
        View view = View.inflate(mActivity, R.layout.item_order_row_short_input, null);

        TextView tvType = (TextView) view.findViewById(R.id.tv_order_row_input_title);
        EditText etInput = (EditText) view.findViewById(R.id.et_order_row_input);

        tvType.setText(row.title);
        etInput.setHint(row.hint);
        etInput.setText(row.defaultValue);

        layContent.addView(view);
    }

    private void addMultiLineInput(ItemOrderRow row) {
        View view = View.inflate(this, R.layout.item_order_row_long_input, null);

        TextView tvRowTitle = (TextView) view.findViewById(R.id.tv_order_row_input_title);
        ScrollEditText etInput = (ScrollEditText) view.findViewById(R.id.et_order_row_input);

        tvRowTitle.setText(row.title);
        etInput.setHint(row.hint);
        etInput.setText(row.defaultValue);

        layContent.addView(view);
    }

    private void addSelect(ItemOrderRow row) {
        View view = View.inflate(mActivity, R.layout.item_order_row_select, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_order_row_select_title);
        OrderSelectLayout laySelect = (OrderSelectLayout) view.findViewById(R.id.lay_order_row_select);

        tvTitle.setText(row.title);
        OrderSelectLayout.Type type;
        if (row.type == ItemOrderRow.Type.Radio) {
            type = OrderSelectLayout.Type.RadioButton;
        } else {
            type = OrderSelectLayout.Type.CheckButton;
        }
        laySelect.setItemsToView(row.options, type);

        layContent.addView(view);
    }

    private void addLoadImage(ItemOrderRow row) {
        View v = View.inflate(mActivity, R.layout.item_order_row_image, null);

        TextView tvTitle;
        MeasuredGridView gvImages;
        tvTitle = (TextView) v.findViewById(R.id.tv_order_row_image_title);
        tvTitle.setText(row.title);
        gvImages = (MeasuredGridView) v.findViewById(R.id.gv_order_row_images);
        // Multi-image rows allow up to 9 photos and single-image rows allow 1; onItemClick passes
        // the same limit to the picker.
        AdapterOrderGridView adapter = new AdapterOrderGridView(this, row.index, row.type == ItemOrderRow.Type.Images ? 9 : 1);
        mImageGridAdapters.put(row.index, adapter);
        gvImages.setAdapter(adapter);
        gvImages.setOnItemClickListener(this);

        layContent.addView(v);
        // Registering an empty list up front means commitData can call addAll on every image row
        // without a null check.
        mSelectImageLists.put(row.index, new ArrayList<String>());
    }

    private void commitData() {
        if (checkContent()) {
            dialogWait.show();
            // Photos from all image rows are joined in form-row order.
            // OnUploadFormImageListener.onSuccess splits the URL list back out in that same order
            // and by the same counts.
            List<String> images = new ArrayList<>();
            for (ItemOrderRow row : mForm.rows) {
                if (row.type == ItemOrderRow.Type.Images || row.type == ItemOrderRow.Type.Image) {
                    images.addAll(mSelectImageLists.get(row.index));
                }
            }
            if (images.size() > 0) {
                // The path template includes the current time in milliseconds and placeholders
                // that the upload task fills in; the listener continues the commit when it
                // finishes.
                new TaskUploadImages(mQueue).startUpload(images,
                        "merchant/{year}/{mon}/from/{year}{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}",
                        mOnUploadFormImageListener);
            } else {
                // With no photos to upload, the answers are posted right away.
                commitToService();
            }
        }
    }

    private boolean checkContent() {
        // Clearing first keeps answers from an earlier failed attempt out of this one.
        mCommitForm.clear();
        for (int i = 0; i < layContent.getChildCount(); i++) {
            View view = layContent.getChildAt(i);
            // Assumes the view at child position i was built for mForm.rows[i].
            ItemOrderRow row = mForm.rows.get(i);
            if (row.type == ItemOrderRow.Type.Text || row.type == ItemOrderRow.Type.TextArea) {
                EditText etInput = (EditText) view.findViewById(R.id.et_order_row_input);
                String content = etInput.getText().toString();
                // A required row fails on empty text; an optional empty row is still stored as an
                // empty string.
                if (TextUtils.isEmpty(content) && row.required == 1) {
                    ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                    return false;
                }
                // The regex applies only to non-empty input, and String.matches needs the whole
                // text to match, so the pattern "[0-9]+" rejects "12a".
                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(row.validationRegAndroid) && !content.matches(row.validationRegAndroid)) {
                    ToastUtils.show(row.title + getString(R.string.toast_order_input_error));
                    return false;
                }
                mCommitForm.put(row.key, content);
            } else if (row.type == ItemOrderRow.Type.Radio || row.type == ItemOrderRow.Type.Check) {
                OrderSelectLayout laySelect = (OrderSelectLayout) view.findViewById(R.id.lay_order_row_select);
                List<String> selectedOptions = laySelect.getCheckedOptions();
                if (selectedOptions.size() == 0 && row.required == 1) {
                    ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                    return false;
                }
                // Choice answers are always stored as a JSONArray, even for radio rows with a
                // single pick, and even when the array is empty for an optional row.
                mCommitForm.put(row.key, new JSONArray(selectedOptions));
            } else if (row.type == ItemOrderRow.Type.Image || row.type == ItemOrderRow.Type.Images) {
                // Image rows are only checked here; their URL values are added after the upload
                // succeeds.
                if (row.required == 1 && (mSelectImageLists.get(row.index) == null || mSelectImageLists.get(row.index).size() == 0)) {
                    ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                    return false;
                }
            }
        }
        // Reached only when no row failed. The check stops at the first failing row and shows one
        // toast for it.
        return true;
    }

    private void commitToService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", "" + mMerchantId);
        params.put("serviceId", "" + mMerchantServiceId);
        params.put("formId", "" + mForm.id);
        // The values in the map are converted by JSONObject, so formData might look like
        // {"name":"Li","size":["M"]}.
        JSONObject obj = new JSONObject(mCommitForm);
        params.put("formData", obj.toString());
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/form/add-by-form", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 counts as success: it logs the submission and closes the screen.
                    // Any other value shows the server's message and keeps the form open for
                    // editing.
                    if (base.cn == 0) {
                        ToastUtils.show(R.string.toast_order_commit_success);
                        YLHZhugeStatisticalTools.setSuccessSubmitOrder(mActivity,mForm.name,mMerchantId,mMerchantServiceId,obj.toString(),mForm.id,mForm.icon);
                        finish();
                    } else {
                        ToastUtils.show(base.message);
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
        AdapterOrderGridView adapter = (AdapterOrderGridView) parent.getAdapter();
        mCurrentImageRowId = adapter.getRowIndex();
        // A position one past the last image is the slot after the photos and opens the picker
        // with the current list. A tap on an existing photo removes that photo instead. With two
        // photos, position 2 opens the picker and position 0 removes the first photo.
        if (position == adapter.getImages().size()) {
            // Looks up the row type by using the row index as its position in mForm.rows.
            SelectPhotoActivity.redirectToActivity(this, adapter.getImages(), mForm.rows.get(mCurrentImageRowId).type == ItemOrderRow.Type.Images ? 9 : 1, REQUEST_CODE_SELECT_PHOTO);
        } else {
            mSelectImageLists.get(mCurrentImageRowId).remove(position);
            adapter.notifyDataSetChanged(mSelectImageLists.get(mCurrentImageRowId));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismiss, including the ones after a success or an error, where there is
        // nothing left to cancel.
        mQueue.cancelAll(VOLLEY_TAG_COMMIT);
    }

    class OnUploadFormImageListener implements TaskUploadImages.OnUploadImagesListener {

        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            ToastUtils.show(R.string.toast_upload_failed);
            // Dismissing the dialog also triggers onDismiss, which cancels the tagged commit
            // request.
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int size, int index, String url) {

        }

        @Override
        public void onSuccess(List<String> imageUrls) {
            // If the user closed the wait dialog while photos were uploading, the commit is
            // abandoned here rather than posted.
            if (!dialogWait.isShowing()) {
                return;
            }
            int index = 0;
            // Walks the rows in the same order commitData used to build the upload list. Each
            // image row takes the next run of URLs matching its photo count: with 2 photos in the
            // first row and 3 in the second, URLs 0–1 go to the first row and URLs 2–4 to the
            // second.
            for (ItemOrderRow row : mForm.rows) {
                if (row.type == ItemOrderRow.Type.Image || row.type == ItemOrderRow.Type.Images) {
                    List<String> images = mSelectImageLists.get(row.index);
                    // Rows without photos are skipped, so neither they nor their keys use up any
                    // URLs.
                    if (images != null && images.size() > 0) {
                        int size = images.size();
                        List<String> rowImageUrls = imageUrls.subList(index, index + size);
                        mCommitForm.put(row.key, new JSONArray(rowImageUrls));
                        index += size;
                    }
                }
            }
            commitToService();
        }

        @Override
        public void onUploadImageError(String message) {
            ToastUtils.show(R.string.toast_upload_failed);
            // Closing the dialog ends the attempt. Nothing is retried, and the picked photos stay
            // selected for another commit.
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {

        }
    }
}
