/*
 * Renders a server-described order form as a vertical list of rows, collects the user's answers
 * and submits them as a booking. Each row of the serialized form passed in the launching Intent
 * becomes a text input, an option choice or an image grid, appended to one container in row order.
 * On commit the rows are validated and read back into a map keyed by row title. Any picked images
 * are uploaded first through TaskUploadImages, whose success callback adds the URLs to the map and
 * then posts it. The posted content is the map as JSON, Base64-encoded, and onDismiss cancels a
 * pending tagged post.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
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
import com.drasavia.yunlehui.entity.ItemOrderFormOld;
import com.drasavia.yunlehui.entity.ItemOrderRowOld;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;
import com.drasavia.yunlehui.view.OrderSelectLayout;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.ScrollEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderOld extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    //-------------------------------------------------------
    // parameter keys
    //-------------------------------------------------------
    private static final String INTENT_FORM = "intent_form";
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

    /**
     * Request code for the photo picker, matched in onActivityResult so the result goes back to
     * the row stored in mCurrentImageRowId.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 1001;

    /**
     * Tag put on the form post so onDismiss can cancel it with cancelAll; the image upload is
     * started without this tag.
     */
    private final String VOLLEY_TAG_COMMIT = "commit_order";

    //-------------------------------------------------------
    // variables
    //-------------------------------------------------------
    private Activity mActivity;
    /**
     * Volley queue created in initVariable, shared by the image upload and the form post, and
     * stopped in onDestroy.
     */
    private RequestQueue mQueue;
    /**
     * Form description read from the Intent; its rows list drives both view building and
     * validation, matched by position to the children of layContent.
     */
    private ItemOrderFormOld mForm;
    private int mMerchantId;
    private int mMerchantServiceId;
    /**
     * One listener instance, reused for every upload that commitData starts.
     */
    private TaskUploadImages.OnUploadImagesListener mOnUploadFormImageListener;
    /**
     * Grid adapters keyed by the row's index field, so a picker result or a tap can find the grid
     * of the row it belongs to.
     */
    private SparseArray<AdapterOrderGridView> mImageGridAdapters;
    /**
     * Picked local image paths per image row, keyed the same way as mImageGridAdapters; a row with
     * no entry has had nothing picked yet.
     */
    private SparseArray<ArrayList<String>> mSelectImageLists;
    /**
     * Progress dialog shown for the whole commit, from upload through post; whether it is still
     * showing decides if a finished upload goes on to the post.
     */
    private Dialog dialogWait;

    // 当前需要添加图片的是哪一行
    private int mCurrentImageRowId;
    // 用户添加好的用于提交的表单数据
    private Map<String, Object> mCommitForm;

    //-------------------------------------------------------
    // view variables
    //-------------------------------------------------------
    private TextView tvTitle;
    private View layBack;
    private View layCommit;
    private LinearLayout layContent;

    //-------------------------------------------------------
    // override methods
    //-------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the row's previous selection untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_PHOTO:
                    // The picker hands back the complete new selection rather than only additions,
                    // so it replaces the stored list for the row that opened it.
                    ArrayList<String> images = data.getStringArrayListExtra("intent_images");
                    mSelectImageLists.put(mCurrentImageRowId, images);
                    mImageGridAdapters.get(mCurrentImageRowId).notifyDataSetChanged(images);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // Order matters: bindData needs mForm from initVariable and layContent from initView.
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

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        }
        else if (view == layCommit) {
            commitData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every image grid shares this listener, so the adapter of the tapped grid tells which row
        // was touched.
        AdapterOrderGridView adapter = (AdapterOrderGridView) parent.getAdapter();
        mCurrentImageRowId = adapter.getRowIndex();
        // The grid shows the picked images followed by one extra cell, and a position equal to the
        // image count is that cell. With 3 images, position 3 opens the picker seeded with the
        // current list, while position 1 removes the second image and refreshes the grid.
        if (position == adapter.getImages().size()) {
            SelectPhotoActivity.redirectToActivity(this, adapter.getImages(), REQUEST_CODE_SELECT_PHOTO);
        }
        else {
            mSelectImageLists.get(mCurrentImageRowId).remove(position);
            adapter.notifyDataSetChanged(mSelectImageLists.get(mCurrentImageRowId));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels only requests carrying the commit tag, that is the form post, so closing the
        // wait dialog during the post abandons it.
        mQueue.cancelAll(VOLLEY_TAG_COMMIT);
    }

    //-------------------------------------------------------
    // initialize methods
    //-------------------------------------------------------
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnUploadFormImageListener = new OnUploadFormImageListener();

        mForm = (ItemOrderFormOld) getIntent().getSerializableExtra(INTENT_FORM);
        // Missing ids fall back to 0 and are sent as they are.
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

        // The activity is handed to the dialog factory as its listener argument; onDismiss is the
        // activity's dismiss handler.
        dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCommit.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(mForm.name);

        // Views are appended in row order, which checkContent relies on when it reads child i as
        // row i.
        for (int i = 0; i < mForm.rows.size(); i++) {
            ItemOrderRowOld row = mForm.rows.get(i);
            // Row types: 1 is a text input, 2 an option choice, 3 an image grid; any other type
            // adds no view.
            switch (row.type) {
                case 1: // 输入类型
                    addInput(row);
                    break;
                case 2: // 勾选类型
                    addSelect(row);
                    break;
                case 3: // 添加图片
                    addLoadImage(row);
                    break;
            }
        }
    }

    //-------------------------------------------------------
    // add item views
    //-------------------------------------------------------
    private void addInput(ItemOrderRowOld row) {
        View view;
        // inputType 1 gets the single-line layout, any other value the long layout; both use the
        // id et_order_row_input, which checkContent reads back.
        if (row.inputType == 1) {
            view = View.inflate(mActivity, R.layout.item_order_row_short_input, null);
            TextView tvType = (TextView) view.findViewById(R.id.tv_order_row_input_title);
            EditText etInput = (EditText) view.findViewById(R.id.et_order_row_input);
            tvType.setText(row.title);
            etInput.setHint(row.hint);
        }
        else {
            view = View.inflate(this, R.layout.item_order_row_long_input, null);
            TextView tvRowTitle = (TextView) view.findViewById(R.id.tv_order_row_input_title);
            ScrollEditText etInput = (ScrollEditText) view.findViewById(R.id.et_order_row_input);
            tvRowTitle.setText(row.title);
            etInput.setHint(row.hint);
        }
        layContent.addView(view);
    }

    private void addSelect(ItemOrderRowOld row) {
        View view = View.inflate(mActivity, R.layout.item_order_row_select, null);
        ((TextView) view.findViewById(R.id.tv_order_row_select_title)).setText(row.title);
        OrderSelectLayout laySelect = (OrderSelectLayout) view.findViewById(R.id.lay_order_row_select);
        // Options come from a comma-separated string, so "Red,Blue" gives two choices; inputType 1
        // allows one choice (radio), any other value allows several (check).
        laySelect.setItemsToView(Arrays.asList(row.optionValue.split(",")), row.inputType == 1 ?
                OrderSelectLayout.Type.RadioButton : OrderSelectLayout.Type.CheckButton);
        layContent.addView(view);
    }

    private void addLoadImage(ItemOrderRowOld row) {
        View v = View.inflate(mActivity, R.layout.item_order_row_image, null);
        ((TextView)v.findViewById(R.id.tv_order_row_image_title)).setText(row.title);

        MeasuredGridView gridView = (MeasuredGridView) v.findViewById(R.id.gv_order_row_images);
        // The grid's tag and its adapter both carry row.index, the key shared by
        // mImageGridAdapters and mSelectImageLists.
        gridView.setTag(row.index);
        AdapterOrderGridView adapter = new AdapterOrderGridView(this, row.index, 9);
        mImageGridAdapters.put(row.index, adapter);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        layContent.addView(v);
    }

    //-------------------------------------------------------
    // request service
    //-------------------------------------------------------

    /**
     * 提交数据
     */
    private void commitData() {
        // If any row fails, nothing is sent and no dialog is shown; checkContent has already shown
        // the reason.
        if (checkContent()) {
            dialogWait.show();

            // 图片数据
            List<String> images = new ArrayList<>();
            // Images of all image rows are merged into one list in row order; rows with nothing
            // picked are skipped.
            for (ItemOrderRowOld row : mForm.rows) {
                if (row.type == 3 && mSelectImageLists.get(row.index) != null) {
                    images.addAll(mSelectImageLists.get(row.index));
                }
            }
            // 先上传图片
            if (images.size() > 0) {
                // The remote path template carries the current time in milliseconds plus brace
                // placeholders passed to TaskUploadImages; results arrive on
                // mOnUploadFormImageListener, which continues with commitToService.
                new TaskUploadImages(mQueue).startUpload(images,
                        "merchant/{year}/{mon}/from/{year}{mon}/{day}/" + System.currentTimeMillis() +
                                "{random}" +
                                "{.suffix}",
                        mOnUploadFormImageListener);
            }
            // 再提交表单内容
            else {
                // Without images the map already holds every answer and is posted directly.
                commitToService();
            }
        }
    }

    /**
     * 检查表单内容是否合法
     */
    private boolean checkContent() {
        // The map is rebuilt on every attempt, so values from an earlier failed commit don't
        // linger.
        mCommitForm.clear();

        for (int i = 0; i < layContent.getChildCount(); i++) {
            View view = layContent.getChildAt(i);
            // Assumes child i of layContent was built from rows.get(i), as bindData appends them.
            ItemOrderRowOld row = mForm.rows.get(i);
            switch (row.type) {
                case 1: {
                    EditText etInput = (EditText) view.findViewById(R.id.et_order_row_input);
                    String content = etInput.getText().toString();
                    // A row whose required field is 0 is treated as mandatory here, so empty text
                    // is rejected. Non-empty text must then match the whole pattern, since
                    // String.matches anchors at both ends.
                    if (TextUtils.isEmpty(content) && row.required == 0) {
                        ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                        return false;
                    }
                    if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(row.validationRegAndroid)) {
                        if (!content.matches(row.validationRegAndroid)) {
                            ToastUtils.show(row.title + getString(R.string.toast_order_input_error));
                            return false;
                        }
                    }
                    // Answers are keyed by row title, so two rows with the same title keep only
                    // the later value.
                    mCommitForm.put(row.title, content);
                    break;
                }
                case 2: {
                    OrderSelectLayout laySelect = (OrderSelectLayout) view.findViewById(R.id.lay_order_row_select);
                    List<String> selectedOptions = laySelect.getCheckedOptions();
                    String options = "";
                    // Joins checked options with "+": A, B and C become "A+B+C", one option stays
                    // "A", none gives "".
                    for (int j = 0; j < selectedOptions.size(); j++) {
                        options += selectedOptions.get(j);
                        if (j < selectedOptions.size() - 1) {
                            options += "+";
                        }
                    }
                    if (TextUtils.isEmpty(options) && row.required == 0) {
                        ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                        return false;
                    }
                    mCommitForm.put(row.title, options);
                    break;
                }
                // Image rows only check that something was picked; the paths are gathered in
                // commitData and the uploaded URLs added by the upload listener.
                case 3:
                    if (row.required == 0 && (mSelectImageLists.get(row.index) == null ||
                            mSelectImageLists.get(row.index).size() == 0)) {
                        ToastUtils.show(row.title + getString(R.string.toast_order_input_required));
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * 将表单内容提交给服务器
     */
    private void commitToService() {
        // The title-keyed map becomes a JSON object, then Base64 text sent as the content
        // parameter.
        JSONObject obj = new JSONObject(mCommitForm);
        String formData = Base64.encodeToString(obj.toString().getBytes(),Base64.DEFAULT);

        // Base parameters from VolleyUtils, extended with the three ids turned into strings by
        // concatenation.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", mMerchantId + "");
        params.put("merchantServiceId", mMerchantServiceId + "");
        params.put("formId", mForm.id + "");
        params.put("content", formData);

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/bespoke/add-by-form",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Dismissed before parsing, so the dialog closes on every reply.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // A cn of 0 means accepted and the activity finishes; any other value
                            // shows the server's message and keeps the form open for another try.
                            if (base.cn == 0) {
                                ToastUtils.show(R.string.toast_order_commit_success);
                                finish();
                            }
                            else {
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

    //-------------------------------------------------------
    // listeners
    //-------------------------------------------------------

    /**
     * 在上传图片时用于返回结果的.
     */
    class OnUploadFormImageListener implements TaskUploadImages.OnUploadImagesListener {
        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            ToastUtils.show(R.string.toast_upload_failed);
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int size, int index, String url) {

        }

        @Override
        public void onSuccess(List<String> imageUrls) {
            // If the wait dialog was closed during the upload, the commit is dropped and no post
            // is made.
            if (!dialogWait.isShowing()) {
                return;
            }
            // The uploaded URLs go in as a list under a fixed key, next to the title-keyed
            // answers.
            mCommitForm.put("图片", imageUrls);
            commitToService();
        }

        @Override
        public void onUploadImageError(String message) {
            // An upload error also ends the commit with no post.
            ToastUtils.show(R.string.toast_upload_failed);
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {

        }
    }

    //-------------------------------------------------------
    // other
    //-------------------------------------------------------

    /**
     * 将当前Activity跳转到订单Activity中.
     */
    public static void redirectToActivity(Context context, ItemOrderFormOld table,
                                          int merchantId, int merchantServiceId) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
        Intent intent = new Intent(context, ActivityOrderOld.class);
        intent.putExtra(INTENT_FORM, table);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
