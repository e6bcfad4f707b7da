/*
 * Shows one health profile as a page: the person's avatar and name, an overall healthy or
 * sub-healthy verdict, and the latest blood pressure, blood sugar and heart rate, each with a
 * normal, high or low label. When no profile is supplied, an empty placeholder is shown instead,
 * and tapping it opens profile creation. onCreateView reads the position and item from the
 * arguments, looks up the views, builds the wait and share dialogs, attaches one click handler and
 * then calls refreshView. The share dialog shows a QR code for the profile's share page and can
 * post the same page link to WeChat through ShareSDK.
 */
package com.drasavia.yunlehui.health.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthData;
import com.drasavia.yunlehui.health.activity.ActivityHealthMeasure;
import com.drasavia.yunlehui.health.activity.ActivityHealthPersonDetail;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.google.zxing.WriterException;
import com.zbar.lib.encode.EncodingHandler;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * One page of the health home pager; every click in the page and in its share dialog goes through
 * the single onClick below.
 */
public class FragmentHealthHomeHealthPerson extends Fragment implements View.OnClickListener {
    /**
     * Argument keys written by getFragment and read back by initVariable, so the fragment can be
     * rebuilt from its arguments.
     */
    private static final String ARG_POSITION = "arg_position";
    private static final String ARG_ITEM = "arg_item";

    private Activity mActivity;
    private View mView;

    /**
     * Position of this page, and the profile it shows; a null item selects the empty-placeholder
     * layout.
     */
    private int mPosition;
    private ItemHealthPerson mItem;

    /**
     * Two alternative layouts; refreshView makes exactly one of them visible.
     */
    private View layEmpty, layPerson;
    private View layDialogShareWechat;
    private Dialog dialogShare, dialogWait;

    private ImageView ivAvatar, ivShareQRCode;
    private View ivShare;
    private TextView tvName, tvStatus ,tvStatusDes, tvExamine, tvExamineHistory;
    private TextView tvBPStatus, tvBPValue, tvBPUnit, tvBPTime;
    private TextView tvBSStatus, tvBSValue, tvBSUnit, tvBSTime;
    private TextView tvHRStatus, tvHRValue, tvHRUnit, tvHRTime;

    /**
     * Factory that stores the position and the Serializable item in the argument Bundle rather
     * than in fields, so they survive the fragment being recreated; item may be null for the empty
     * page.
     */
    public static FragmentHealthHomeHealthPerson getFragment(int position, ItemHealthPerson item) {
        FragmentHealthHomeHealthPerson fragment = new FragmentHealthHomeHealthPerson();
        Bundle data = new Bundle();
        data.putInt(ARG_POSITION, position);
        data.putSerializable(ARG_ITEM, item);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Inflates without a parent because the layout is returned to the framework, which attaches it
     * itself.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_health_home_health_person, null);

        // The order matters: initVariable sets mActivity, which the dialogs built in initView
        // need; initView fills the view fields that initListener and bindData dereference.
        initVariable();
        initView();
        initListener();
        bindData();

        return mView;
    }

    private void initVariable() {
        mActivity = getActivity();
        mPosition = getArguments().getInt(ARG_POSITION);
        mItem = (ItemHealthPerson) getArguments().getSerializable(ARG_ITEM);
    }

    /**
     * Looks up every view once and keeps it in a field, so refreshView and onClick never search
     * the hierarchy again.
     */
    private void initView() {
        // Tags the holder with this page's position, so code that finds the view can tell which
        // page it came from.
        mView.findViewById(R.id.lay_health_tag_holder).setTag(mPosition);

        layEmpty = mView.findViewById(R.id.lay_health_person_empty);
        layPerson = mView.findViewById(R.id.lay_health_person);

        ivAvatar = (ImageView) mView.findViewById(R.id.iv_health_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_health_name);
        ivShare = mView.findViewById(R.id.iv_health_share);
        tvStatus = (TextView) mView.findViewById(R.id.tv_health_status);
        tvStatusDes = (TextView) mView.findViewById(R.id.tv_health_status_des);
        tvExamine = (TextView) mView.findViewById(R.id.tv_health_examine);
        tvExamineHistory = (TextView) mView.findViewById(R.id.tv_health_examine_history);

        tvBPStatus = (TextView) mView.findViewById(R.id.tv_health_blood_pressure_status);
        tvBPValue = (TextView) mView.findViewById(R.id.tv_health_blood_pressure_value);
        tvBPUnit = (TextView) mView.findViewById(R.id.tv_health_blood_pressure_unit);
        tvBPTime = (TextView) mView.findViewById(R.id.tv_health_blood_pressure_time);
        tvBSStatus = (TextView) mView.findViewById(R.id.tv_health_blood_sugar_status);
        tvBSValue = (TextView) mView.findViewById(R.id.tv_health_blood_sugar_value);
        tvBSUnit = (TextView) mView.findViewById(R.id.tv_health_blood_sugar_unit);
        tvBSTime = (TextView) mView.findViewById(R.id.tv_health_blood_sugar_time);
        tvHRStatus = (TextView) mView.findViewById(R.id.tv_health_heart_rate_status);
        tvHRValue = (TextView) mView.findViewById(R.id.tv_health_heart_rate_value);
        tvHRUnit = (TextView) mView.findViewById(R.id.tv_health_heart_rate_unit);
        tvHRTime = (TextView) mView.findViewById(R.id.tv_health_heart_rate_time);

        // Progress dialog kept ready for the WeChat share; it is shown in onClick and dismissed by
        // the share listener.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);

        initShareDialog();
    }

    /**
     * Builds the share dialog once per view creation; its QR image is filled in only when
     * showShareDialog runs.
     */
    private void initShareDialog() {
        ShareSDK.initSDK(mActivity, "YOUR_SHARESDK_APP_KEY");

        View view = View.inflate(mActivity, R.layout.dialog_health_share_person, null);
        ivShareQRCode = (ImageView) view.findViewById(R.id.iv_health_share_person_dialog_qr_code);

        layDialogShareWechat = view.findViewById(R.id.lay_health_share_person_dialog_wechat);
        // The dialog's WeChat row uses this fragment as its listener, so its click arrives in the
        // same onClick as the page views.
        layDialogShareWechat.setOnClickListener(this);

        dialogShare = new Dialog(mActivity, R.style.CustomDialog);
        dialogShare.setContentView(view);
    }

    /**
     * Only the placeholder, share icon and the two examine buttons respond to clicks here.
     */
    private void initListener() {
        layEmpty.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        tvExamine.setOnClickListener(this);
        tvExamineHistory.setOnClickListener(this);
    }

    private void bindData() {
        refreshView();
    }

    /**
     * Redraws the whole page from mItem, and is run both at creation and after setItem replaces
     * the item.
     */
    private void refreshView() {
        if (mItem == null) {
            layEmpty.setVisibility(View.VISIBLE);
            layPerson.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            layPerson.setVisibility(View.VISIBLE);

            // Loads the avatar URL into the view, with default_avatar as the fallback image.
            ImageUtils.loadImage(mActivity, mItem.avatar, ivAvatar, R.drawable.default_avatar);
            tvName.setText(mItem.name);

            // Shows systolic over diastolic, e.g. sbp 120 and dbp 80 give "120/80".
            tvBPValue.setText(mItem.sbp + "/" + mItem.dbp);
            // A time of 0 means no reading, so the "no data" text is shown instead of a formatted
            // time.
            if (mItem.bloodPressureTime != 0) {
                tvBPTime.setText(TimeUtils.formatCircleTopicTime(mItem.bloodPressureTime));
            } else {
                tvBPTime.setText(R.string.txt_health_home_health_no_data);
            }

            // Prints at most two decimals and drops trailing zeros, e.g. 5.678 becomes "5.68" and
            // 6.0 becomes "6".
            tvBSValue.setText(new DecimalFormat("#.##").format(mItem.bloodSugar));
            if (mItem.bloodSugarTime != 0) {
                tvBSTime.setText(TimeUtils.formatCircleTopicTime(mItem.bloodSugarTime));
            } else {
                tvBSTime.setText(R.string.txt_health_home_health_no_data);
            }

            tvHRValue.setText(String.valueOf(mItem.heartRate));
            if (mItem.bloodPressureTime != 0) {
                tvHRTime.setText(TimeUtils.formatCircleTopicTime(mItem.bloodPressureTime));
            } else {
                tvHRTime.setText(R.string.txt_health_home_health_no_data);
            }

            // The overall verdict picks both the status colour and the background of both examine
            // buttons, green for healthy and orange otherwise.
            if (isHealthy()) {
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
                tvStatus.setText(R.string.txt_health_home_health_healthy);
                tvStatusDes.setText(R.string.txt_health_home_health_healthy_des);

                tvExamine.setBackgroundResource(R.drawable.selector_health_home_health_examine_green);
                tvExamineHistory.setBackgroundResource(R.drawable.selector_health_home_health_examine_green);
            } else {
                tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
                tvStatus.setText(R.string.txt_health_home_health_sub_healthy);
                tvStatusDes.setText(R.string.txt_health_home_health_sub_healthy_des);

                tvExamine.setBackgroundResource(R.drawable.selector_health_home_health_examine_orange);
                tvExamineHistory.setBackgroundResource(R.drawable.selector_health_home_health_examine_orange);
            }

            // isBPNormal returns 0 for normal and 1 for high, and any other value is shown as low;
            // value and unit turn green only when the reading is normal.
            if (ItemHealthPerson.isBPNormal(mItem.sbp, mItem.dbp) == 0) {
                tvBPStatus.setText(R.string.txt_health_home_health_normal);
                tvBPValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
                tvBPUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
            } else {
                if (ItemHealthPerson.isBPNormal(mItem.sbp, mItem.dbp) == 1) {
                    tvBPStatus.setText(R.string.txt_health_home_health_high);
                } else {
                    tvBPStatus.setText(R.string.txt_health_home_health_low);
                }
                tvBPValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
                tvBPUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
            }

            // Same three-way mapping as blood pressure: 0 is normal, 1 is high, any other value is
            // low.
            if (ItemHealthPerson.isBSNormal(mItem.bloodSugar) == 0) {
                tvBSStatus.setText(R.string.txt_health_home_health_normal);
                tvBSValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
                tvBSUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
            } else {
                if (ItemHealthPerson.isBSNormal(mItem.bloodSugar) == 1) {
                    tvBSStatus.setText(R.string.txt_health_home_health_high);
                } else {
                    tvBSStatus.setText(R.string.txt_health_home_health_low);
                }
                tvBSValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
                tvBSUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
            }

            // Same three-way mapping for heart rate, with orange for anything not normal.
            if (ItemHealthPerson.isHRNormal(mItem.heartRate) == 0) {
                tvHRStatus.setText(R.string.txt_health_home_health_normal);
                tvHRValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
                tvHRUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_green));
            } else {
                if (ItemHealthPerson.isHRNormal(mItem.heartRate) == 1) {
                    tvHRStatus.setText(R.string.txt_health_home_health_high);
                } else {
                    tvHRStatus.setText(R.string.txt_health_home_health_low);
                }
                tvHRValue.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
                tvHRUnit.setTextColor(ContextCompat.getColor(mActivity, R.color.health_base_orange));
            }
        }
    }

    /**
     * Generates the QR code on each opening, so it always encodes the current item's id; this
     * reads mItem.id, so mItem must not be null.
     */
    private void showShareDialog() {
        try {
            // The QR side length is 200 dp converted to pixels for the current screen density.
            Bitmap qrCodeBitmap = EncodingHandler.createQRCode(Constants.URL_ROOT + "/app/page/user/health/share/" + mItem.id, ScreenUtils.dip2px(mActivity, 200));
            ivShareQRCode.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        dialogShare.show();
    }

    /**
     * Dispatches by comparing the clicked view with the stored fields, which is why every
     * clickable view is kept in a field.
     */
    @Override
    public void onClick(final View v) {
        if (v == layEmpty) {
            // The placeholder click starts profile creation; the other branches pass mItem on to
            // the next screen.
            ActivityHealthPersonDetail.redirectToActivityCreate(mActivity);
        } else if (v == ivShare) {
            showShareDialog();
        } else if (v == tvExamine) {
            ActivityHealthMeasure.redirectToActivity(mActivity, mItem);
        } else if (v == tvExamineHistory) {
            ActivityHealthData.redirectToActivityPerson(mActivity, mItem);
        } else if (v == layDialogShareWechat) {
            // The share dialog closes first and the wait dialog stays up until the share reports
            // back.
            dialogShare.dismiss();
            dialogWait.show();

            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            // Each of the three outcomes (complete, error, cancel) dismisses the wait dialog, so
            // it closes however the share ends.
            wechat.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    dialogWait.dismiss();
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    dialogWait.dismiss();
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    dialogWait.dismiss();
                }
            });
            // Decodes the thumbnail for the share card from a raw resource on every share.
            Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.ic_health_person_share));
            // The shared link is the same share-page URL that the QR code encodes.
            Wechat.ShareParams shareParams = ShareUtils.getShareParamsWeixin("我的健康档案邀您关注", "用云乐汇关注我的档案，随时了解我的健康情况", Constants.URL_ROOT + "/app/page/user/health/share/" + mItem.id, bitmap);
            ShareSDK.getPlatform(Wechat.NAME).share(shareParams);
        }
    }

    /**
     * Replaces the shown profile and redraws at once; refreshView touches the views, so this must
     * only be called after onCreateView. The new item is not written back into the arguments.
     */
    public void setItem(ItemHealthPerson item) {
        mItem = item;
        refreshView();
    }

    /**
     * Delegates the overall verdict for the current item to ItemHealthPerson.isHealth, which also
     * decides the page colours in refreshView.
     */
    public boolean isHealthy() {
        return ItemHealthPerson.isHealth(mItem);
    }
}
