/*
 * Lets the user edit one field of their stored profile per launch: nickname, real name, owner
 * name, address, gender or avatar. The launch extra picks the field, and bindData shows either the
 * text/gender panel or the avatar panel and fills it from the cached user. Saving copies the input
 * into that user object and posts it to the set-info endpoint; the cache is rewritten and the
 * screen closes only when the response code is 0. For the avatar, a picked image is first
 * uploaded, and onSuccess then re-enters update to post the resulting URL.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class ActivityUserProfileSingleSetting extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener, TaskUploadImages.OnUploadImagesListener {

    /**
     * Extra key under which redirectToActivity stores the EditType; initVariable reads it back
     * with the same key.
     */
    private static final String INTENT_EDIT_TYPE = "edit_type";
    private Activity mActivity;
    // title
    private LinearLayout lyTitleBackground;
    private View lyBack;
    private TextView tvTitle;
    private TextView tvSave;
    private TextView tvCancel;
    // image edit content
    private View lyImageEdit;
    private ImageView ivUserAvatar;
    // text edit content
    private View lyTextEdit;
    private LinearLayout lyNormalText;
    private EditText etEditContent;
    private LinearLayout lySpecialText;
    private ImageView ivMaleSelected;
    private ImageView ivFemaleSelected;
    private RelativeLayout rySexMale;
    private RelativeLayout rySexFemale;
    // backend data
    private ItemUser mUser;
    // network stuff
    private RequestQueue mQueue;
    /**
     * Tag on the set-info post so onDismiss can cancel it when the wait dialog is closed.
     */
    private final String VOLLEY_TAG_UPDATE = "profile_update";
    // camera
    private final int REQUEST_CODE_ENABLE_CAMERA = 1;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera grant from the storage
     * grant.
     */
    private final int REQUEST_CODE_ENABLE_STORAGE = 2;
    private Dialog dialogWait;
    // request parameter key of the edited field
    private String keyType;
    // local path of the picked avatar image
    private String mAvatarPath;
    // edit type
    private EditType mEditType;
    /**
     * The int overload of redirectToActivity indexes values() by position, so reordering these
     * constants changes which field an int opens.
     */
    public enum EditType {
        SEX, NICKNAME, REAL_NAME, ADDRESS, AVATAR, OWNER_NAME
    }

    /**
     * Redirect to this
     */
    public static void redirectToActivity(Context context, EditType type) {
        // The enum travels as a Serializable extra; FLAG_ACTIVITY_NEW_TASK allows starting the
        // screen from a non-Activity context.
        Intent mIntent = new Intent(context, ActivityUserProfileSingleSetting.class);
        mIntent.putExtra(INTENT_EDIT_TYPE, type);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    public static void redirectToActivity(Context context, int type) {
        // Maps an ordinal to a constant: 0 gives SEX and 4 gives AVATAR. A value outside 0..5
        // throws ArrayIndexOutOfBoundsException.
        redirectToActivity(context, EditType.values()[type]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each grant calls showSimple again, and it re-checks both permissions in order. Granting
        // camera therefore leads to the storage request, and granting storage opens the picker; a
        // denial shows a toast and stops the chain.
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_CAMERA:
                // An empty grantResults array (the request was interrupted) is treated as a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(R.string.toast_permission_camera_avatar_error);
                } else {
                    showSimple();
                }
                break;
            case REQUEST_CODE_ENABLE_STORAGE:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(R.string.toast_permission_storage_photo_error);
                } else {
                    showSimple();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_single_setting);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue so no pending Volley callback runs against this finished activity.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * init current activity variable
     */
    private void initVariable() {
        // Fills the state that initView, bindData and update all read, so it must run before them.
        mActivity = this;

        // get current user info
        mUser = SPUtils.getInstance().getCurrentUser();

        mQueue = Volley.newRequestQueue(mActivity);

        // get intent data
        mEditType = (EditType) getIntent().getExtras().get(INTENT_EDIT_TYPE);

    }

    /**
     * init view
     */
    private void initView() {
        // title
        lyTitleBackground = (LinearLayout) findViewById(R.id.ly_title_background);
        lyBack = findViewById(R.id.lay_add_edit_single_inf_back);
        tvTitle = (TextView) findViewById(R.id.tv_edit_single_inf_title);
        tvSave = (TextView) findViewById(R.id.tv_title_save);
        tvCancel = (TextView) findViewById(R.id.tv_title_cancel);
        // image edit content
        lyImageEdit = findViewById(R.id.ly_image_edit);
        ivUserAvatar = (ImageView) findViewById(R.id.iv_user_avatar);
        // Sets the avatar preview height to the screen width in pixels; for example, a
        // 1080-pixel-wide screen gives a 1080-pixel-tall preview.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivUserAvatar.getLayoutParams();
        lp.height = ScreenUtils.getScreenWidth(mActivity);
        ivUserAvatar.setLayoutParams(lp);
        // text edit content
        lyTextEdit = findViewById(R.id.ly_text_edit);
        lyNormalText = (LinearLayout) findViewById(R.id.ly_normal_text);
        etEditContent = (EditText) findViewById(R.id.et_edit_content);
        lySpecialText = (LinearLayout) findViewById(R.id.ly_special_text);
        ivMaleSelected = (ImageView) findViewById(R.id.iv_sex_male);
        ivFemaleSelected = (ImageView) findViewById(R.id.iv_sex_female);
        rySexMale = (RelativeLayout) findViewById(R.id.ry_sex_male);
        rySexFemale = (RelativeLayout) findViewById(R.id.ry_sex_female);
        // progress dialog
        dialogWait = DialogUtils.createProgressDialog(mActivity, this);
    }

    /**
     * init listener
     */
    private void initListener() {
        lyBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        rySexMale.setOnClickListener(this);
        rySexFemale.setOnClickListener(this);
    }

    /**
     * bind data
     */
    private void bindData() {
        // The first block picks the layout: the avatar mode hides the text panel and cancel button
        // and gives the save button a different label. The second switch fills the chosen panel
        // and sets keyType, which saveInfo later uses as the parameter name.
        if (mEditType == EditType.AVATAR) {
            lyTitleBackground.setBackgroundColor(Color.parseColor("#262626"));
            lyBack.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.GONE);
            // onClick compares the save button's label with the one set for text modes, so these
            // two strings decide whether a tap saves or opens the image picker.
            tvSave.setText("编辑头像");
            lyImageEdit.setVisibility(View.VISIBLE);
            lyTextEdit.setVisibility(View.GONE);
        } else {
            lyTitleBackground.setBackgroundColor(getResources().getColor(R.color.base_blue));
            lyBack.setVisibility(View.GONE);
            tvCancel.setVisibility(View.VISIBLE);
            tvSave.setText("保存");
            lyTextEdit.setVisibility(View.VISIBLE);
            lyImageEdit.setVisibility(View.GONE);
            if (mEditType == EditType.SEX) {
                lySpecialText.setVisibility(View.VISIBLE);
                lyNormalText.setVisibility(View.GONE);
            } else {
                lySpecialText.setVisibility(View.GONE);
                lyNormalText.setVisibility(View.VISIBLE);
            }
        }
        switch (mEditType) {
            case NICKNAME:
                etEditContent.setHint(R.string.hint_profile_nick_name);
                if (!TextUtils.isEmpty(mUser.name)) {
                    etEditContent.setText(mUser.name);
                    // Places the cursor after the existing text so typing appends to it.
                    etEditContent.setSelection(mUser.name.length());
                }
                tvTitle.setText("编辑昵称");
                keyType = "nickname";
                break;
            case SEX:
                // Only the value 1 marks male; any other stored value shows the female tick.
                if (mUser.gender == 1) {
                    ivMaleSelected.setVisibility(View.VISIBLE);
                    ivFemaleSelected.setVisibility(View.INVISIBLE);
                } else {
                    ivMaleSelected.setVisibility(View.INVISIBLE);
                    ivFemaleSelected.setVisibility(View.VISIBLE);
                }
                tvTitle.setText("编辑性别");
                keyType = "gender";
                break;
            case REAL_NAME:
                etEditContent.setHint(R.string.hint_profile_real_name);
                if (!TextUtils.isEmpty(mUser.realName)) {
                    etEditContent.setText(mUser.realName);
                    etEditContent.setSelection(mUser.realName.length());
                }
                tvTitle.setText("编辑我的姓名");
                keyType = "fullName";
                break;
            case OWNER_NAME:
                etEditContent.setHint(R.string.hint_profile_owner_name);
                if (!TextUtils.isEmpty(mUser.ownerName)) {
                    etEditContent.setText(mUser.ownerName);
                    etEditContent.setSelection(mUser.ownerName.length());
                }
                tvTitle.setText("编辑户主姓名");
                keyType = "ownerRealName";
                break;
            case ADDRESS:
                etEditContent.setHint(R.string.hint_profile_address);
                if (!TextUtils.isEmpty(mUser.address)) {
                    etEditContent.setText(mUser.address);
                    etEditContent.setSelection(mUser.address.length());
                }
                tvTitle.setText("编辑楼层地址");
                keyType = "address";
                break;
            case AVATAR:
                // When the user has no avatar URL yet, the preview keeps whatever the layout
                // defines.
                if (!TextUtils.isEmpty(mUser.avatar)) {
                    ImageUtils.loadImage(mActivity, mUser.avatar, ivUserAvatar, R.drawable.default_img);
                }
                tvTitle.setText("");
                keyType = "avatar";
                break;
        }
    }

    /**
     * update
     */
    private void update() {
        // The wait dialog is shown on both paths. Each failure callback and the post's responses
        // dismiss it.
        dialogWait.show();
        // Two phases for the avatar: while a local path is pending, the image is uploaded first.
        // onSuccess stores the returned URL and clears mAvatarPath, so its second call to update
        // falls through to the post below.
        if (mEditType == EditType.AVATAR && mAvatarPath != null) {
            List<String> images = new ArrayList<>();
            images.add(mAvatarPath);
            // The remote path pattern embeds the current time in milliseconds; the placeholders in
            // braces are passed to TaskUploadImages unchanged.
            new TaskUploadImages(mQueue).startUpload(images, "community/logo/{year}/{mon}/{day}/" + System.currentTimeMillis() + "{random}{.suffix}", this);
        } else {
            // send profile change
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            // saveInfo changes mUser in memory before the request is sent; only a successful
            // response writes it to SPUtils.
            saveInfo(params);
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/set-info", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    dialogWait.dismiss();
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                        // A response code of 0 means the server accepted the change. Any other
                        // code shows the server's own message and keeps the screen open so the
                        // user can retry.
                        if (itemResponseBase.cn == 0) {
                            ToastUtils.show(R.string.toast_save_info_update);
                            SPUtils.getInstance().saveCurrentUser(mUser);
                            finish();
                        } else {
                            ToastUtils.show(itemResponseBase.message);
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
            }, VOLLEY_TAG_UPDATE);
        }
    }

    /**
     * save info to mUser
     */
    private void saveInfo(HashMap<String, String> params) {
        // The text is trimmed, so input of only spaces is stored and sent as an empty string; the
        // SEX and AVATAR cases ignore this text.
        String value = etEditContent.getText().toString().trim();
        switch (mEditType) {
            case NICKNAME:
                mUser.name = value;
                params.put(keyType, value);
                break;
            case SEX:
                // Sends the gender set by the last male/female tap, or the cached value if none
                // was tapped, as a string such as "1".
                params.put(keyType, "" + mUser.gender);
                break;
            case REAL_NAME:
                mUser.realName = value;
                params.put(keyType, value);
                break;
            case OWNER_NAME:
                mUser.ownerName = value;
                params.put(keyType, value);
                break;
            case ADDRESS:
                mUser.address = value;
                params.put(keyType, value);
                break;
            case AVATAR:
                // Sends the uploaded URL that onSuccess stored in mUser.avatar, with fileType
                // fixed at "1".
                params.put(keyType, mUser.avatar);
                params.put("fileType", "1");
                break;
        }
    }


    /**
     * 选择图片视图
     */
    private void showSimple() {
        // Below Android M, permissions are granted at install, so both checks are skipped and the
        // picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_ENABLE_CAMERA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ENABLE_STORAGE);
        } else {
            // The tusdk avatar component handles the capture or pick and crop, and reports back
            // through this delegate.
            TuAvatarComponent component = TuSdkGeeV1.avatarCommponent(mActivity, new TuSdkComponent.TuSdkComponentDelegate() {
                @Override
                public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                    // A null result means no image came back, so a toast is shown and nothing is
                    // uploaded.
                    if (result != null) {
                        mAvatarPath = result.imageSqlInfo.path;
                        ivUserAvatar.setImageURI(Uri.parse(result.imageSqlInfo.path));
                        // Picking an image starts the upload at once; the user does not need to
                        // tap save again.
                        update();
                    } else {
                        ToastUtils.show("获取图像失败");
                    }
                }
            });
            component.setAutoDismissWhenCompleted(true).showComponent();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title_save:
                // In text and gender modes the label matches and the field is saved; in avatar
                // mode the label differs, so the tap opens the picker.
                if (tvSave.getText().toString().equals("保存")) {
                    update();
                }else {
                    showSimple();
                }
                break;
            case R.id.lay_add_edit_single_inf_back:
                finish();
                break;
            case R.id.tv_title_cancel:
                finish();
                break;
            case R.id.ry_sex_male:
                ivMaleSelected.setVisibility(View.VISIBLE);
                ivFemaleSelected.setVisibility(View.INVISIBLE);
                // Only changes mUser.gender in memory; saveInfo sends it when save is tapped, and
                // cancel leaves the cache unchanged.
                mUser.gender = 1;
                break;
            case R.id.ry_sex_female:
                ivFemaleSelected.setVisibility(View.VISIBLE);
                ivMaleSelected.setVisibility(View.INVISIBLE);
                mUser.gender = 0;
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Closing the wait dialog cancels any set-info post still queued under this tag, so its
        // response handlers do not run.
        mQueue.cancelAll(VOLLEY_TAG_UPDATE);
    }

    @Override
    public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

    }

    /**
     * The upload could not start, so the wait dialog opened by update is closed.
     */
    @Override
    public void onGetUpYunSecretFail() {
        ToastUtils.show(R.string.toast_upload_failed);
        dialogWait.dismiss();
    }

    /**
     * Nothing is done per image; only the complete URL list in onSuccess is used.
     */
    @Override
    public void onSingleSuccess(int size, int index, String url) {

    }

    @Override
    public void onSuccess(List<String> urls) {
        // Only one image is ever queued, so index 0 holds its URL.
        mUser.avatar = urls.get(0);
        // Clearing the path sends the next update call to the set-info post rather than a second
        // upload.
        mAvatarPath = null;
        update();
    }

    @Override
    public void onUploadImageError(String message) {
        // The wait dialog is closed; mAvatarPath still holds the local file, so the next update
        // call tries the upload again.
        ToastUtils.show(R.string.toast_upload_failed);
        dialogWait.dismiss();
    }

    @Override
    public void onCancelSuccess() {

    }
}
