/*
 * Shows the signed-in user's profile, read from SPUtils, and sends each row tap to a single-field
 * editor. onCreate inflates the layout, looks up the views and makes this activity the click
 * listener for every row. onResume reads the stored user again each time the screen comes back
 * into view, so edits saved in ActivityUserProfileSingleSetting show up on return. onClick maps a
 * row id to an EditType, and the back row closes the screen.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;

public class ActivityProfile extends BaseActivity implements View.OnClickListener {

  /**
   * Set to this activity in initVariable and used as the Context for image loading and for
   * starting the editor screen.
   */
  private Activity mActivity;

  //init view
  private View layBack;
  private View layAvatar, layNick, laySex, layRealName, layOwnerName, layAddress;
  private ImageView ivAvatar;
  private TextView tvNick, tvRealName, tvOwnerName, tvSex, tvPhone, tvAddress;

  public static void redirectToActivity(Context context) {
    Intent intent = new Intent(context, ActivityProfile.class);
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an application context, start
    // this screen, which Android otherwise rejects with an exception.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    // The order matters: setContentView must come first so findViewById can find the views, and
    // initView must run before initListener, which attaches listeners to the fields initView
    // fills.
    initVariable();
    initView();
    initListener();
  }

  private void initVariable() {
    mActivity = this;
  }

  private void initView() {
    layBack = findViewById(R.id.lay_profile_back);
    layAvatar = findViewById(R.id.lay_profile_avatar);
    layNick = findViewById(R.id.lay_profile_nickname);
    laySex = findViewById(R.id.lay_profile_sex);
    layRealName = findViewById(R.id.lay_profile_real_name);
    layOwnerName = findViewById(R.id.lay_profile_owner_name);
    layAddress = findViewById(R.id.lay_profile_address);

    ivAvatar = (ImageView) findViewById(R.id.iv_profile_avatar);
    tvNick = (TextView) findViewById(R.id.tv_profile_nickname);
    tvRealName = (TextView) findViewById(R.id.tv_edit_info_real_name);
    tvOwnerName = (TextView) findViewById(R.id.tv_profile_owner_name);
    tvSex = (TextView) findViewById(R.id.tv_profile_sex);
    tvPhone = (TextView) findViewById(R.id.tv_profile_phone);
    tvAddress = (TextView) findViewById(R.id.tv_profile_address);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Binding here rather than in onCreate refreshes the fields after each editor screen closes.
    bindData();
  }

  private void initListener() {
    layAddress.setOnClickListener(this);
    layBack.setOnClickListener(this);
    layAvatar.setOnClickListener(this);
    layNick.setOnClickListener(this);
    laySex.setOnClickListener(this);
    layRealName.setOnClickListener(this);
    layOwnerName.setOnClickListener(this);
  }

  private void bindData() {
    ItemUser user = SPUtils.getInstance().getCurrentUser();
    ImageUtils.loadImage(mActivity, user.avatar, ivAvatar, R.drawable.default_avatar);
    tvNick.setText(user.name);
    tvRealName.setText(user.realName);
    tvOwnerName.setText(user.ownerName);
    tvPhone.setText(user.phone);
    tvAddress.setText(user.address);
    // Only a gender of 1 shows the male label. Any other value, such as 0 or 2, falls through to
    // the female label.
    if (user.gender == 1) {
      tvSex.setText(R.string.txt_profile_sex_man);
    } else {
      tvSex.setText(R.string.txt_profile_sex_woman);
    }
  }

  @Override
  public void onClick(View v) {
    // Ids with no case are ignored. The phone field has no row listener, so it cannot be edited
    // from this screen.
    switch (v.getId()) {
      case R.id.lay_profile_back:
        finish();
        break;
      case R.id.lay_profile_avatar:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.AVATAR);
        break;
      case R.id.lay_profile_nickname:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.NICKNAME);
        break;
      case R.id.lay_profile_sex:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.SEX);
        break;
      case R.id.lay_profile_owner_name:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.OWNER_NAME);
        break;
      case R.id.lay_profile_real_name:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.REAL_NAME);
        break;
      case R.id.lay_profile_address:
        ActivityUserProfileSingleSetting.redirectToActivity(mActivity,
                ActivityUserProfileSingleSetting.EditType.ADDRESS);
        break;
      default:
        break;
    }
  }

}
