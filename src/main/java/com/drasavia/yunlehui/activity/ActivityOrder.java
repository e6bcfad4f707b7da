/*
 * Builds an appointment form at runtime from field descriptions passed in the launching Intent,
 * then validates the answers and posts them to the server. bindData turns each field into a text
 * input, a choice row or an image grid. Inputs and choice rows are registered in maps so
 * checkContent can read their text, and choice rows also share one position in tvList and
 * selectList. Commit validates, uploads any selected images through TaskUploadImages, then
 * commit() posts the answers as Base64-encoded JSON. Dismissing the progress dialog cancels the
 * post and clears uploadFlag, so late upload results are dropped.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterOrderGridView;
import com.drasavia.yunlehui.entity.ItemOrderListFieled;
import com.drasavia.yunlehui.entity.ItemOrderSelect;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.ScrollEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定制预约单
 */
public class ActivityOrder extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener, TaskUploadImages.OnUploadImagesListener {

    /**
     * Request code for the photo picker; it must stay below 100 or it would be read as a
     * choice-row index by onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_PHOTO = 1002;

    private int formId;
    private int merchantServiceId;
    private int merchantId;
    private String title;

    /**
     * Field descriptions from the Intent; bindData requires this list to be present, since it is
     * iterated without a null check.
     */
    private List<ItemOrderListFieled> fields;
    private List<TextView> tvList;
    /**
     * One option list per choice row, in the same order as tvList, so index i in both refers to
     * the same row.
     */
    private List<List<ItemOrderSelect>> selectList;
    private List<EditText> etList;
    /**
     * Keys are both EditTexts and choice-row TextViews, since EditText is a TextView; image fields
     * are never added, so checkContent does not validate them.
     */
    private Map<TextView, ItemOrderListFieled> maps;


    private TextView tvTitle;
    private LinearLayout layBack;
    private LinearLayout layCommit;
    private LinearLayout layContent;

    private RequestQueue mQueue;

    private Dialog dialog;

    private MeasuredGridView gridView;
    private AdapterOrderGridView adapter;
    private ArrayList<String> mSelectImages;
    private List<String> imgUrls;
    private String imgField;
    /**
     * Cleared when the progress dialog is dismissed and set again at each commit, so an upload
     * that finishes after a cancel does not submit the form.
     */
    private boolean uploadFlag;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-Activity context; fields must be a
     * Serializable List for the cast to succeed.
     */
    public static void redirectToActivity(Context context, String title, int formId, int merchantId, int merchantServiceId, List<ItemOrderListFieled> fields) {
        Intent intent = new Intent(context, ActivityOrder.class);
        intent.putExtra("merchantId", merchantId);
        intent.putExtra("merchantServiceId", merchantServiceId);
        intent.putExtra("title", title);
        intent.putExtra("formId", formId);
        intent.putExtra("fields", (Serializable) fields);
        // With a new-task start, the caller cannot rely on getting a result back from this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: variables must exist before views are built, and bindData needs both the
        // fields and layContent.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue ends pending upload and submit requests so their callbacks do not
        // touch a destroyed activity.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        Intent intent = getIntent();
        // Missing extras fall back to 0 for the ids and null for the title and fields.
        formId = intent.getIntExtra("formId", 0);
        merchantId = intent.getIntExtra("merchantId", 0);
        merchantServiceId = intent.getIntExtra("merchantServiceId", 0);
        title = intent.getStringExtra("title");
        fields = (List<ItemOrderListFieled>) intent.getSerializableExtra("fields");
        tvList = new ArrayList<>();
        selectList = new ArrayList<>();
        etList = new ArrayList<>();
        maps = new HashMap<>();
        mQueue = Volley.newRequestQueue(this);
        // The activity is the dialog's dismiss listener, so every dismiss, including the ones in
        // the response handlers, runs onDismiss.
        dialog = DialogUtils.createProgressDialog(this, this);

        imgUrls = new ArrayList<>();
        uploadFlag = true;
        mSelectImages = new ArrayList<>();
    }

    private void initView() {
        setContentView(R.layout.activity_order);
        tvTitle = (TextView) findViewById(R.id.tv_order_title);
        layBack = (LinearLayout) findViewById(R.id.lay_order_back);
        layCommit = (LinearLayout) findViewById(R.id.lay_order_commit);
        layContent = (LinearLayout) findViewById(R.id.lay_order_content);

    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layCommit.setOnClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(title);

        // Fields are added to layContent in list order; any fieldType other than 1, 2 or 3 is
        // skipped without a view.
        for (int i = 0; i < fields.size(); i++) {
            final ItemOrderListFieled fieled = fields.get(i);
            switch (fieled.fieldType) {
                case 1:
                    addInput(fieled);
                    break;
                case 2:
                    addSelect(fieled);
                    break;
                case 3:
                    addLoadImgage(fieled);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only one image grid is tracked: a second image field would replace gridView, adapter,
     * mSelectImages and imgField with its own.
     */
    private void addLoadImgage(ItemOrderListFieled fieled) {
        View v = View.inflate(this, R.layout.item_order_load_image, null);
        ((TextView) v.findViewById(R.id.tv_order_load_imgage)).setText(fieled.field);
        gridView = (MeasuredGridView) v.findViewById(R.id.gv_order_images);
        mSelectImages = new ArrayList<String>();
        adapter = new AdapterOrderGridView(this, mSelectImages);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        layContent.addView(v);
        imgField = fieled.field;
    }

    private void addSelect(ItemOrderListFieled fieled) {
        View v = View.inflate(this, R.layout.item_order_choose, null);
        ((TextView) v.findViewById(R.id.tv_order_choose_type)).setText(fieled.field);
        TextView tvChooseContent = (TextView) v.findViewById(R.id.tv_order_choose_content);
        tvList.add(tvChooseContent);
        maps.put(tvChooseContent, fieled);
        // Options come from a comma-separated string; for example "A,B,C" yields three unchecked
        // items, and an empty string yields one item with an empty name.
        String[] split = fieled.optionValue.split(",");
        // inputType 1 opens the picker in single-choice mode (0); any other value opens it in
        // multi-choice mode (1).
        if (fieled.inputType == 1) {
            List<ItemOrderSelect> radioList = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                ItemOrderSelect item = new ItemOrderSelect();
                item.name = split[i];
                item.isChecked = false;
                radioList.add(item);
            }
            selectList.add(radioList);

            // Captured per row so each click listener opens the picker with its own option list
            // and a request code that maps back to this row.
            final int currentIndex = selectList.size() - 1;

            // request code is the index in selectList offset by 100
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityOrderSelect.redirectToActivityForResult(ActivityOrder.this, 0, getResources().getString(R.string.txt_radio),
                            selectList.get(currentIndex), currentIndex + 100);
                }
            });
        } else {
            List<ItemOrderSelect> checkList = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                ItemOrderSelect item = new ItemOrderSelect();
                item.name = split[i];
                item.isChecked = false;
                checkList.add(item);
            }
            selectList.add(checkList);

            final int currentIndex = selectList.size() - 1;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityOrderSelect.redirectToActivityForResult(ActivityOrder.this, 1, getResources().getString(R.string.txt_check),
                            selectList.get(currentIndex), currentIndex + 100);
                }
            });
        }
        layContent.addView(v);
    }

    private void addInput(ItemOrderListFieled fieled) {
        // inputType 1 uses the short single-line layout; every other value uses the long scrolling
        // layout.
        if (fieled.inputType == 1) {
            View v = View.inflate(this, R.layout.item_order_short_input, null);
            TextView tvType = (TextView) v.findViewById(R.id.tv_order_input_short_type);
            EditText etInput = (EditText) v.findViewById(R.id.et_order_short_input);
            tvType.setText(fieled.field);
            etInput.setHint(fieled.promptText);
            etList.add(etInput);
            maps.put(etInput, fieled);
            layContent.addView(v);
        } else {
            View v = View.inflate(this, R.layout.item_order_long_input, null);
            TextView tvType = (TextView) v.findViewById(R.id.tv_order_input_long_type);
            ScrollEditText etInput = (ScrollEditText) v.findViewById(R.id.et_order_long_input);
            tvType.setText(fieled.field);
            etInput.setHint(fieled.promptText);
            etList.add(etInput);
            maps.put(etInput, fieled);
            layContent.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layCommit) {
            commitData();
        }
    }

    private void commitData() {
        // Validation also rebuilds forms, which commit() later serializes, so commit() must not
        // run without it.
        if (checkContent()) {
            // Re-armed here because the previous dialog dismiss set it to false.
            uploadFlag = true;
            dialog.show();
            if (mSelectImages.size() > 0) {
                // The remote path template holds server-side placeholders plus the current time in
                // milliseconds, so each submission gets a distinct prefix.
                new TaskUploadImages(mQueue).startUpload(mSelectImages, "merchant/{year}/{mon}/from/{year}{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}", this);
            } else {
                commit();
            }
        }
    }

    private boolean checkContent() {
        // HashMap iteration order is unspecified, so when several fields are invalid, the one
        // reported is not necessarily the first on screen.
        Iterator<Map.Entry<TextView, ItemOrderListFieled>> iter = maps.entrySet().iterator();
        forms = new HashMap<>();
        while (iter.hasNext()) {
            Map.Entry<TextView, ItemOrderListFieled> next = iter.next();
            TextView view = next.getKey();
            ItemOrderListFieled fieled = next.getValue();
            String content = view.getText().toString();
            // A field blocks submission when its text is empty and its required value is 0; any
            // other required value lets an empty answer through.
            if (TextUtils.isEmpty(content) && fieled.required == 0) {
                ToastUtils.show(fieled.field + getString(R.string.txt_required_input));
                return false;
            }
            // The regex applies only to text inputs whose label is not one of the two literal
            // option labels; the whole text must match, because String.matches anchors the
            // pattern.
            if (fieled.fieldType == 1
                    && !fieled.field.equals("多选") && !fieled.field.equals("单选")) {
                if (!TextUtils.isEmpty(fieled.validationRegAndroid)) {
                    if (!content.matches(fieled.validationRegAndroid)) {
                        ToastUtils.show(fieled.field + getString(R.string.txt_input_error));
                        return false;
                    }
                }
            }
            // Answers are keyed by the field label, so two fields with the same label keep only
            // the last one read.
            forms.put(fieled.field, content);
        }
        return true;
    }

    private Map<String, Object> forms;
    private String formData;

    private void commit() {
        // Uploaded image URLs are stored as a JSON array under a fixed key, not under imgField.
        if (imgUrls.size() > 0) {
            forms.put("图片", imgUrls);
        }
        JSONObject obj = new JSONObject(forms);
        // Base64.DEFAULT inserts line breaks into the output, so the server must accept wrapped
        // Base64.
        formData = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);

        final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", merchantId + "");
        params.put("merchantServiceId", merchantServiceId + "");
        params.put("formId", formId + "");
        params.put("content", formData);

        // The "commit" tag lets onDismiss cancel this request through cancelAll.
        VolleyUtils.post(mQueue, "http://api.example/app/merchant/service/bespoke/add-by-form", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject data = new JSONObject(response);
                    Log.e("response", data.toString());
                    int cn = data.getInt("cn");
                    // A cn of 0 means success and closes the form; any other value shows the
                    // server's message and keeps the form open for another try.
                    if (cn == 0) {
                        ToastUtils.show(R.string.txt_commit_success);
                        finish();
                    } else {
                        ToastUtils.show(data.getString("message"));
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        }, "commit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                mSelectImages = data.getStringArrayListExtra("selectedImage");
                Log.e("selectedImage", mSelectImages.toString());
                adapter.setList(mSelectImages);
            }
        } else if (resultCode == 201) {
            List<ItemOrderSelect> list = selectList.get(requestCode - 100);
            list.clear();
            list.addAll((List<ItemOrderSelect>) data.getSerializableExtra("list"));
            // If several items come back checked, the row shows the last one, because each match
            // overwrites the text.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isChecked) {
                    tvList.get(requestCode - 100).setText(list.get(i).name);
                }
            }
        } else if (resultCode == 202) {
            List<ItemOrderSelect> list = selectList.get(requestCode - 100);
            list.clear();
            list.addAll((List<ItemOrderSelect>) data.getSerializableExtra("list"));
            // Checked names are joined with commas and no trailing separator; for example, checked
            // A and C give "A,C", and nothing checked clears the row.
            StringBuffer buffer = new StringBuffer();
            boolean flag = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isChecked) {
                    if (flag) {
                        buffer.append(list.get(i).name);
                        flag = false;
                    } else {
                        buffer.append("," + list.get(i).name);
                    }
                }
            }
            tvList.get(requestCode - 100).setText(buffer.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click at a position equal to the image count, one past the last image, opens the
        // picker with the current selection; any other position removes that image.
        if (position == mSelectImages.size()) {
            SelectPhotoActivity.redirectToActivity(this, mSelectImages, REQUEST_CODE_SELECT_PHOTO);
        } else {
            mSelectImages.remove(position);
            adapter.setList(mSelectImages);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels only the tagged submit request; an upload already running can still call back,
        // which is why uploadFlag is cleared too.
        mQueue.cancelAll("commit");
        uploadFlag = false;
    }

    @Override
    public void onUploadStart() {

    }

    @Override
    public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

    }

    @Override
    public void onGetUpYunSecretFail() {
        // Dismissing here also triggers onDismiss, so the form stays unsent until the user commits
        // again.
        dialog.dismiss();
        ToastUtils.show(R.string.toast_upload_failed);
    }

    @Override
    public void onSingleSuccess(int size, int index, String url) {

    }

    @Override
    public void onSuccess(List<String> imageUrls) {
        // Upload results that arrive after the dialog was dismissed are ignored, so a cancelled
        // commit is never sent.
        if (!uploadFlag) {
            return;
        }
        // Replaced rather than appended, so URLs from an earlier attempt are not sent twice.
        imgUrls.clear();
        imgUrls.addAll(imageUrls);
        commit();
    }

    @Override
    public void onUploadImageError(String message) {
        // Dismissing the dialog ends this attempt; the selected images remain in mSelectImages for
        // a retry.
        dialog.dismiss();
        ToastUtils.show(R.string.toast_upload_failed);
    }

    @Override
    public void onCancelSuccess() {

    }
}
