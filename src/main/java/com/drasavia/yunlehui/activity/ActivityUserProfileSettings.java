/*
 * Lets the current user edit their nickname, gender and avatar, then saves the profile to the
 * server and opens the circle topic post screen. The user loaded in initVariable is mutated in
 * place by the gender spinner and the save handler. Picking an avatar only records a local path
 * through showSimple; the image is uploaded on save. Its returned URL is written into the user
 * before uploadUserInfo posts all fields. The request queue made in initVariable carries both the
 * image upload and the profile post, and is stopped in onDestroy.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.ClickControlledSpinner;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * Also acts as the spinner's selection and custom-click listener, the click listener for save,
 * cancel and the avatar, and the wait dialog's dismiss listener.
 */
public class ActivityUserProfileSettings extends BaseActivity implements
        AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        ClickControlledSpinner.OnClickMyListener,
        DialogInterface.OnDismissListener {
    /**
     * Shared by TaskUploadImages and VolleyUtils.post so both requests are stopped together in
     * onDestroy.
     */
    private RequestQueue mQueue;
    // 当前Activity
    private Activity mActivity;
    // 圆形头像
    private RoundedImageView ivAvatar;
    /**
     * Shows the hint when save is pressed with a blank nickname.
     */
    private TextView tvMessage;
    // 取消按钮所在的视图
    private View layCancel;
    private EditText etName;
    /**
     * Points up while the gender dropdown is open and back down once an item or nothing is
     * selected.
     */
    private ImageView ivArrow;
    private LinearLayout laySave;
    private Dialog dialogWait;
    // 性别选择器
    private ClickControlledSpinner spinner;
    // 性别选择器的适配器
    private ArrayAdapter<CharSequence> mAdapterGender;

    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_CIRCLE_ID = "intent_circle_id";
    /**
     * Circle id and title are not used on this screen; they are handed on to
     * ActivityCircleTopicPost after a successful save.
     */
    private int mCircleId;
    private String mTitle;
    /**
     * 当前用户
     */
    private ItemUser mUser;
    /**
     * Local path of a newly picked avatar; while it is null or empty, saving skips the image
     * upload and posts the existing avatar URL.
     */
    private String mAvatarPath;

    public static void redirectToActivity(Context context, String title, int circleId) {
        Intent intent = new Intent(context, ActivityUserProfileSettings.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_CIRCLE_ID, circleId);
        // NEW_TASK lets this start from a Context that is not an Activity, such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 在6.0以上轻量级权限模型中我们除了在AndroidManifest文件中配置权限，还需要在代码中添加动态权限申请
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each grant calls showSimple again, which rechecks both permissions, so granting camera
        // leads straight to the storage request and granting storage opens the picker.
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSimple(this);
                } else {
                    ToastUtils.show(R.string.toast_permission_camera_error);
                }
                break;
            case REQUEST_CODE_ENABLE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSimple(this);
                } else {
                    ToastUtils.show(R.string.toast_permission_camera_avatar_error);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_settings);
        // initVariable must come first because initListener needs the gender adapter and bindData
        // reads mUser.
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

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // A missing circle id becomes 0 and a missing title becomes null; both are only passed on.
        mCircleId = getIntent().getIntExtra(INTENT_CIRCLE_ID, 0);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mAdapterGender = ArrayAdapter.createFromResource(this,
                R.array.sex, android.R.layout.simple_spinner_item);
        mAdapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // bindData reads fields of this object directly, so a current user must already be stored.
        mUser = SPUtils.getInstance().getCurrentUser();
        dialogWait = DialogUtils.createProgressDialog(this, this);
        // Keeps the wait dialog up while the upload and post are running.
        dialogWait.setCanceledOnTouchOutside(false);
    }

    private void initView() {
        ivAvatar = (RoundedImageView) findViewById(R.id.iv_user_profile_settings_avatar);
        tvMessage = (TextView) findViewById(R.id.tv_user_profile_settings_message);
        layCancel = findViewById(R.id.lay_title_cancel);
        etName = (EditText) findViewById(R.id.et_user_profile_settings_nickname);
        ivArrow = (ImageView) findViewById(R.id.iv_user_profile_settings_arrow);
        spinner = (ClickControlledSpinner) findViewById(R.id.spinner_user_profile_settings_gender);
        laySave = (LinearLayout) findViewById(R.id.lay_user_profile_settings_save);
    }

    private void initListener() {
        spinner.setAdapter(mAdapterGender);
        spinner.setOnItemSelectedListener(this);
        spinner.setOnClickMyListener(this);
        laySave.setOnClickListener(this);
        layCancel.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
    }

    private void bindData() {
        ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.ic_info_add);
        if (!TextUtils.isEmpty(mUser.name)) {
            etName.setText(mUser.name);
        }
        // Gender 1 maps to spinner position 0 and any other value to position 1; for example, a
        // stored 2 shows position 1 and is written back as 0 once that selection is reported.
        if (mUser.gender == 1) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }
    }

    /**
     * Spinner#setOnItemSelectedListener
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ivArrow.setImageResource(R.drawable.ic_arrow_down);
        // Inverse of the mapping in bindData: position 0 stores 1, any other position stores 0.
        if (position == 0) {
            // 男
            mUser.gender = 1;
        } else {
            // 女
            mUser.gender = 0;
        }
    }

    /**
     * Spinner#setOnItemSelectedListener
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ivArrow.setImageResource(R.drawable.ic_arrow_down);
    }

    @Override
    public void onClick(View v) {
        if (layCancel == v) {
            finish();
        } else if (laySave == v) {
            // 保存信息之前的非空判断
            if (TextUtils.isEmpty(etName.getText().toString().trim())) {
                tvMessage.setText(R.string.txt_save_info_hint);
            } else {
                // The trimmed name is written to mUser before either path, so both uploadUserInfo
                // calls post it.
                mUser.name = etName.getText().toString().trim();
                // 有图片信息需要上传
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    dialogWait.show();
                    // The millisecond timestamp is joined into the key, while the brace
                    // placeholders are passed unchanged to TaskUploadImages.
                    new TaskUploadImages(mQueue).startUpload(mAvatarPath,
                            "community/logo/{year}/{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}",
                            new OnAvatarUploadListener());
                } else {
                    uploadUserInfo();
                }
            }
        } else if (ivAvatar == v) {
            showSimple(this);
        }
    }

    private void uploadUserInfo() {
        // The gender is sent as "1" or "0", and the avatar is either the URL just uploaded or the
        // one the user already had.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("nickname", mUser.name);
        params.put("gender", mUser.gender + "");
        params.put("avatar", mUser.avatar);
        params.put("fileType", 1 + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/set-info", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Dismissed before parsing so the dialog closes on both server success and server
                // rejection.
                dialogWait.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                    // A cn of 0 means success; only then is the edited user saved to preferences,
                    // so a rejected save leaves the stored copy unchanged.
                    if (item.cn == 0) {
                        ToastUtils.show(R.string.toast_save_info_update);
                        SPUtils.getInstance().saveCurrentUser(mUser);
                        ActivityCircleTopicPost.redirectToActivity(ActivityUserProfileSettings.this, mTitle, mCircleId);
                        ActivityUserProfileSettings.this.finish();
                    } else {
                        // On rejection the in-memory mUser keeps the edits and the screen stays
                        // open for another try.
                        ToastUtils.show(item.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_break);
                dialogWait.dismiss();
            }
        });
    }

    /**
     * Inner class so its callbacks can update mUser, dismiss dialogWait and continue the save.
     */
    class OnAvatarUploadListener implements TaskUploadImages.OnUploadImagesListener {
        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            // Closing the dialog lets the user retry; the profile post is not sent.
            ToastUtils.show("上传失败头像失败");
            dialogWait.dismiss();
        }

        @Override
        public void onSingleSuccess(int picountSuccess, int picountAll, String url) {
            // With one image uploaded, this per-image callback is where the save continues: the
            // new URL replaces the avatar before the profile is posted.
            mUser.avatar = url;
            uploadUserInfo();
        }

        @Override
        public void onSuccess(List<String> filePaths) {
        }

        @Override
        public void onUploadImageError(String filePath) {
            ToastUtils.show("上传失败头像失败");
            // Same handling as a failure to get the upload secret: toast, close the dialog, post
            // nothing.
            dialogWait.dismiss();
        }

        @Override
        public void onCancelSuccess() {
        }
    }

    @Override
    public void onClick() {
        // Registered through setOnClickMyListener; it flips the arrow up and then opens the
        // dropdown itself.
        ivArrow.setImageResource(R.drawable.ic_arrow_up);
        spinner.performClick();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    public void showSimple(Activity act) {
        // Only one permission is requested per call, camera first and then storage;
        // onRequestPermissionsResult calls back here after each grant.
        if (null == act) return;

        //申请摄像头权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ENABLE_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Below Android 6.0 both checks are skipped and the picker opens directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ENABLE_STORAGE);
        } else {
            TuAvatarComponent component = TuSdkGeeV1.avatarCommponent(act, new TuSdkComponent.TuSdkComponentDelegate() {
                /**
                 * 组件结束后触发
                 * @param result
                 */
                @Override
                public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                    // Only the local path is stored and previewed here; the upload waits until
                    // save is pressed.
                    mAvatarPath = result.imageSqlInfo.path;
                    // 显示图片
                    ivAvatar.setImageURI(Uri.parse(mAvatarPath));
                }
            });
            // The component closes itself once a result is delivered.
            component.setAutoDismissWhenCompleted(true).showComponent();
        }
    }

    /**
     * Distinct values let onRequestPermissionsResult tell which permission prompt answered.
     */
    private final int REQUEST_CODE_ENABLE_CAMERA = 1;
    private final int REQUEST_CODE_ENABLE_STORAGE = 2;

}
