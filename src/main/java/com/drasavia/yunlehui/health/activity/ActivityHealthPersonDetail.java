/*
 * Shows one family health record for either creating or editing, chosen by the type passed in the
 * launching intent. Sex, birth date, height and weight clicks write straight into mItem and then
 * call refreshView, which redraws those fields from it. The typed name is read from the text field
 * only at save time. Saving first uploads a newly picked avatar when mAvatarPath is set, then
 * re-enters the save method to post the form; deleting posts only the record id. Both requests
 * close the screen only when the server's cn code is 0.
 */
package com.drasavia.yunlehui.health.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * 家庭成员详情(编辑、添加)
 * 提供新增家庭成员和编辑家庭成员信息Activity;
 * 
 */
public class ActivityHealthPersonDetail extends BaseActivity implements
		View.OnClickListener {
	private Activity mActivity;

	private View layBack, laySave, layMale, layFemale, layBirth, layHeight,
			layWeight, layDelete, tvAvatar;

	private ImageView ivAvatar;

	private TextView tvTitle, tvBirth, tvHeight, tvWeight;

	private EditText etName;

	/**
	 * Extra keys shared by the two redirect methods, which write them, and initVariable, which
	 * reads them back.
	 */
	private static final String INTENT_TYPE = "intent_type";
	private static final String INTENT_ITEM = "intent_item";

	/**
	 * Java enums are Serializable, which is why a Type value can travel as an intent extra and be
	 * read with getSerializableExtra.
	 */
	enum Type {
		Create, Edit
	}

	/**
	 * Holds the values shown on screen and sent on save. In Create mode it starts as a fresh
	 * object; in Edit mode it is the record read from the intent extra.
	 */
	private ItemHealthPerson mItem;
	private Type mType;

	/**
	 * Shown at the start of save, delete and avatar upload, and dismissed on each success or error
	 * path.
	 */
	private Dialog dialogWait;

	/**
	 * Owned by this screen; save, delete and avatar upload all post through it, and onDestroy
	 * stops it.
	 */
	private RequestQueue mQueue;

	/**
	 * 跳转到新增成员页面
	 * 
	 * @param context
	 */
	public static void redirectToActivityCreate(Context context) {
		Intent intent = new Intent(context, ActivityHealthPersonDetail.class);
		// NEW_TASK lets a caller without an Activity context, such as a service or application
		// context, start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_TYPE, Type.Create);
		context.startActivity(intent);
	}

	/**
	 * 跳转到编辑成员页面
	 * 
	 * @param context
	 * @param item
	 */
	public static void redirectToActivityEdit(Context context,
			ItemHealthPerson item) {
		Intent intent = new Intent(context, ActivityHealthPersonDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_TYPE, Type.Edit);
		// The item must be Serializable, because initVariable reads it back with
		// getSerializableExtra.
		intent.putExtra(INTENT_ITEM, item);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_person_detail);
		// initVariable must run first, because initView builds the wait dialog with mActivity and
		// bindData reads mType and mItem.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers, so queued requests are not processed after the
		// screen is gone.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;

		mQueue = Volley.newRequestQueue(mActivity);

		// If the type extra is missing, mType is null; it then fails the Edit check here and in
		// bindData, and the screen behaves as Create.
		mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);

		if (mType == Type.Edit) {
			mItem = (ItemHealthPerson) getIntent().getSerializableExtra(
					INTENT_ITEM);
		} else {
			mItem = new ItemHealthPerson();
		}
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		laySave = findViewById(R.id.lay_title_save);
		ivAvatar = (ImageView) findViewById(R.id.iv_health_person_detail_avatar);
		tvAvatar = findViewById(R.id.tv_health_person_detail_avatar_hint);
		etName = (EditText) findViewById(R.id.et_health_person_detail_name);
		layMale = findViewById(R.id.lay_health_person_detail_sex_male);
		layFemale = findViewById(R.id.lay_health_person_detail_sex_female);
		layBirth = findViewById(R.id.lay_health_person_detail_birth);
		tvBirth = (TextView) findViewById(R.id.tv_health_person_detail_birth);
		layHeight = findViewById(R.id.lay_health_person_detail_height);
		tvHeight = (TextView) findViewById(R.id.tv_health_person_detail_height);
		layWeight = findViewById(R.id.lay_health_person_detail_weight);
		tvWeight = (TextView) findViewById(R.id.tv_health_person_detail_weight);

		layDelete = findViewById(R.id.lay_health_person_detail_delete);

		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		laySave.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		layMale.setOnClickListener(this);
		layFemale.setOnClickListener(this);
		layBirth.setOnClickListener(this);
		layHeight.setOnClickListener(this);
		layWeight.setOnClickListener(this);
		layDelete.setOnClickListener(this);
	}

	private void bindData() {
		// Only Edit mode calls refreshView here; in Create mode the fields keep what the layout
		// sets until the first change triggers a redraw.
		if (mType == Type.Edit) {
			refreshView();
			layDelete.setVisibility(View.VISIBLE);
			etName.setText(mItem.name);
			tvTitle.setText(R.string.txt_health_person_detail_title_edit);
		} else {
			layDelete.setVisibility(View.GONE);
			tvTitle.setText(R.string.txt_health_person_detail_title_create);
		}
	}

	/**
	 * Redraws avatar, sex, birth date, height and weight from mItem. A zero value means unset and
	 * shows the hint string; sex 1 selects male, 2 selects female, and anything else clears both.
	 * For example, height 170 shows as "170cm".
	 */
	private void refreshView() {
		if (!TextUtils.isEmpty(mItem.avatar)) {
			ImageUtils.loadImage(mActivity, mItem.avatar, ivAvatar,
					R.drawable.default_img);
			tvAvatar.setVisibility(View.GONE);
		} else {
			ivAvatar.setImageResource(R.drawable.default_img);
			tvAvatar.setVisibility(View.VISIBLE);
		}
		if (mItem.sex == 1) {
			layMale.setSelected(true);
			layFemale.setSelected(false);
		} else if (mItem.sex == 2) {
			layMale.setSelected(false);
			layFemale.setSelected(true);
		} else {
			layMale.setSelected(false);
			layFemale.setSelected(false);
		}
		if (mItem.dateOfBirth != 0) {
			tvBirth.setText(TimeUtils.formatDate(mItem.dateOfBirth,
					"yyyy年MM月dd日"));
		} else {
			tvBirth.setText(R.string.txt_health_person_detail_birth_hint);
		}
		if (mItem.height != 0) {
			tvHeight.setText(mItem.height + "cm");
		} else {
			tvHeight.setText(R.string.txt_health_person_detail_height_hint);
		}
		if (mItem.weight != 0) {
			tvWeight.setText(mItem.weight + "kg");
		} else {
			tvWeight.setText(R.string.txt_health_person_detail_weight_hint);
		}
	}

	/**
	 * 保存家庭成员信息
	 */
	private void savePersonToService() {
		dialogWait.show();
		// This is a two-step save. With a pending local avatar, updateAvatar uploads it, clears
		// mAvatarPath and calls this method again, which then takes the posting branch.
		if (!TextUtils.isEmpty(mAvatarPath)) {
			updateAvatar();
		} else {
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			params.put("healthUserId", String.valueOf(mItem.id));
			params.put("avatar", mItem.avatar);
			// The name comes from the text field at this moment, not from mItem.
			params.put("realname", etName.getText().toString());
			params.put("sex", String.valueOf(mItem.sex));
			// Milliseconds are turned into whole seconds by long division; for example,
			// 946728000123 becomes "946728000".
			params.put("dateOfBirth", mItem.dateOfBirth / 1000 + "");
			params.put("stature", String.valueOf(mItem.height));
			params.put("weight", String.valueOf(mItem.weight));
			VolleyUtils.post(mQueue, Constants.URL_ROOT
					+ "/app/user/health/add-edit-archives", params,
					new VolleyUtils.OnResponseListener() {

						@Override
						public void onSuccess(String response) {
							dialogWait.dismiss();
							try {
								ItemResponseBase base = ItemResponseBase
										.parserBaseResponse(response);
								ToastUtils.show(base.message);
								// cn 0 means success, so the screen closes. Any other code only
								// shows the server message and keeps the form open for another
								// try.
								if (base.cn == 0) {
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtils.show(R.string.toast_network_error);
							}
						}

						@Override
						public void onError(VolleyError error) {
							ToastUtils
									.show(R.string.toast_network_break);
							dialogWait.dismiss();
						}
					});
		}
	}

	private void deletePersonToService() {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Only the record id is sent. The request goes out as soon as the delete row is tapped.
		params.put("healthUserId", String.valueOf(mItem.id));
		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/user/health/delete-archives", params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							ToastUtils.show(base.message);
							if (base.cn == 0) {
								finish();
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
	 * 更新头像
	 */
	private void updateAvatar() {
		// The remote path embeds the current time in milliseconds. The braced tokens are passed to
		// TaskUploadImages exactly as written.
		new TaskUploadImages(mQueue).startUpload(mAvatarPath,
				"avatar/{year}{mon}/{day}/"
						+ System.currentTimeMillis()
						+ "{random}{.suffix}",
				new TaskUploadImages.OnUploadImagesListener() {

					@Override
					public void onSuccess(List<String> imageUrls) {
						// Only one local path is uploaded, so the first returned URL becomes the
						// new avatar.
						mItem.avatar = imageUrls.get(0);
						// Clearing the path before re-entering savePersonToService is what sends
						// the second call down the posting branch. Otherwise it would start the
						// upload again in an endless loop.
						mAvatarPath = null;
						savePersonToService();
					}

					@Override
					public void onCancelSuccess() {
					}

					@Override
					public void onUploadImageError(String message) {
						// mAvatarPath is left set, so the next tap on save retries the upload.
						ToastUtils.show(R.string.toast_upload_failed);
						dialogWait.dismiss();
					}

					@Override
					public void onSingleSuccess(int size, int index, String url) {
					}

					@Override
					public void onGetUpYunSecretSuccess(String upyunPolicy,
							String upyunSignature) {
					}

					@Override
					public void onGetUpYunSecretFail() {
						ToastUtils.show(R.string.toast_upload_failed);
						dialogWait.dismiss();
					}
				});

	}

	/**
	 * Local path of an avatar that has been picked but not yet uploaded; null or empty means there
	 * is nothing to upload.
	 */
	private String mAvatarPath;

	private void changeAvatar() {
		// The picked image is shown at once from its local path, but it is only uploaded when the
		// user saves.
		TuSdkGeeV1
				.avatarCommponent(mActivity,
						new TuSdkComponent.TuSdkComponentDelegate() {

							@Override
							public void onComponentFinished(
									TuSdkResult result, Error error,
									TuFragment lastFragment) {
								// A null result, for example when no image was produced, only
								// shows a toast; the previous avatar and mAvatarPath stay
								// unchanged.
								if (result != null) {
									mAvatarPath = result.imageSqlInfo.path;
									ivAvatar.setImageURI(Uri
											.parse(result.imageSqlInfo.path));
									tvAvatar.setVisibility(View.GONE);
								} else {
									ToastUtils.show("获取图像失败");
								}
							}
						}).setAutoDismissWhenCompleted(true).showComponent();
	}

	private void showBirthPicker() {
		// The picker opens on today when no birth date is set, and on the stored date otherwise.
		Calendar c = Calendar.getInstance();
		if (mItem.dateOfBirth != 0) {
			c.setTimeInMillis(mItem.dateOfBirth);
		}
		DatePickerDialog dialog = new DatePickerDialog(mActivity,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						// The picker's month is zero-based, as Calendar.set expects. The time is
						// set to 12:00, while seconds and milliseconds keep the values from the
						// moment of picking.
						calendar.set(year, monthOfYear, dayOfMonth, 12, 0);
						mItem.dateOfBirth = calendar.getTimeInMillis();
						refreshView();

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * One dialog is shared by height and weight editing and is built lazily on first use.
	 */
	private Dialog dialogEdit;
	private TextView tvDialogEditTitle;
	private EditText etDialogEdit;
	private View layDialogCancel, layDialogConfirm;

	/**
	 * 0 means the dialog edits height, and any other value means weight; the confirm branch of
	 * onClick reads it.
	 */
	private int mCurrentEditType;

	private void showHeightDialog() {
		// showEditDialog must run before the title and field are set, because on first use it is
		// what creates tvDialogEditTitle and etDialogEdit.
		showEditDialog();
		mCurrentEditType = 0;
		tvDialogEditTitle.setText(getString(R.string.txt_health_person_detail_height)
				+ "(cm)");
		// An unset value of 0 opens as an empty field instead of "0".
		if (mItem.height == 0) {
			etDialogEdit.setText("");
		} else {
			etDialogEdit.setText(String.valueOf(mItem.height));
		}
	}

	private void showWeightDialog() {
		showEditDialog();
		mCurrentEditType = 1;
		tvDialogEditTitle.setText(getString(R.string.txt_health_person_detail_weight)
				+ "(kg)");
		if (mItem.weight == 0) {
			etDialogEdit.setText("");
		} else {
			etDialogEdit.setText(String.valueOf(mItem.weight));
		}
	}

	private void showEditDialog() {
		if (dialogEdit == null) {
			dialogEdit = new Dialog(mActivity, R.style.CustomDialog);
			View view = View.inflate(mActivity,
					R.layout.dialog_health_person_detail_edit, null);
			View dialogView = view.findViewById(R.id.lay_dialog);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView
					.getLayoutParams();
			// The dialog is 80% of the screen width; for example, a 1080 px screen gives 864 px.
			lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
			dialogView.setLayoutParams(lp);
			tvDialogEditTitle = (TextView) view
					.findViewById(R.id.tv_dialog_title);
			etDialogEdit = (EditText) view.findViewById(R.id.et_dialog_content);
			layDialogCancel = view.findViewById(R.id.tv_dialog_cancel);
			layDialogConfirm = view.findViewById(R.id.tv_dialog_confirm);
			// Both dialog buttons route into this activity's onClick, which tells them apart by
			// view identity.
			layDialogCancel.setOnClickListener(this);
			layDialogConfirm.setOnClickListener(this);
			dialogEdit.setContentView(view);
		}
		dialogEdit.show();
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			// 返回
			finish();
		} else if (v == laySave) {
			savePersonToService();
		} else if (v == ivAvatar) {
			changeAvatar();
		} else if (v == layMale) {
			// The view is redrawn only when the sex actually changes.
			if (mItem.sex != 1) {
				mItem.sex = 1;
				refreshView();
			}
		} else if (v == layFemale) {
			if (mItem.sex != 2) {
				mItem.sex = 2;
				refreshView();
			}
		} else if (v == layBirth) {
			showBirthPicker();
		} else if (v == layHeight) {
			showHeightDialog();
		} else if (v == layWeight) {
			showWeightDialog();
		} else if (v == layDelete) {
			deletePersonToService();
		} else if (v == layDialogConfirm) {
			dialogEdit.dismiss();
			String value = etDialogEdit.getText().toString();
			// An empty field becomes 0, which refreshView shows as the hint again. For example,
			// clearing height and confirming resets it to unset.
			if (value.isEmpty()) {
				value = "0";
			}
			if (mCurrentEditType == 0) {
				// 身高
				mItem.height = Integer.parseInt(value);
			} else {
				// 体重
				mItem.weight = Integer.parseInt(value);
			}

			refreshView();
		} else if (v == layDialogCancel) {
			dialogEdit.dismiss();
		}
	}
}
