/*
 * Shows an app-update prompt as a dialog-sized screen. The static launcher passes an ItemUpdate
 * through the intent, and onCreate reads it, sizes the window, wires both buttons and shows the
 * item's update text. Confirm passes the item's apk URL to ServiceDownloadApk and closes; cancel
 * only closes.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemUpdate;
import com.drasavia.yunlehui.service.ServiceDownloadApk;
import com.drasavia.yunlehui.utils.ScreenUtils;

public class ActivityDialogUpdate extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;
    private ItemUpdate mItem;
    private TextView tvContent;
    private TextView tvCancel;
    private TextView tvConfirm;

    private static final String INTENT_ITEM_UPDATE = "intent_update_response";

    /**
     * Starts the prompt from the given context; FLAG_ACTIVITY_SINGLE_TOP reuses this screen
     * instead of stacking a second copy when it is already on top.
     */
    public static void redirectToActivity(Context context, ItemUpdate item) {
        Intent intent = new Intent(context, ActivityDialogUpdate.class);
        intent.putExtra(INTENT_ITEM_UPDATE, item);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_update);
        // Order matters: mActivity must be set before initView measures the screen with it, and
        // views must be found before listeners and bindData touch them.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mItem = (ItemUpdate) getIntent().getSerializableExtra(INTENT_ITEM_UPDATE);
    }

    private void initView() {
        tvContent = (TextView) findViewById(R.id.tv_dialog_content);
        tvCancel = (TextView) findViewById(R.id.tv_dialog_cancel);
        tvConfirm = (TextView) findViewById(R.id.tv_dialog_confirm);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 80% of the screen width, so a 1080-pixel-wide screen gives 864 pixels,
        // while the height wraps the content.
        params.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void initListener() {
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    private void bindData() {
        tvContent.setText(mItem.updateContent);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view is matched by identity.
        if (v == tvCancel) {
            finish();
        } else if (v == tvConfirm) {
            Intent intent = new Intent(mActivity, ServiceDownloadApk.class);
            // The URL travels under the key intent_apk_url, and finish runs only after the service
            // has been started.
            intent.putExtra("intent_apk_url", mItem.apkUrl);
            startService(intent);
            finish();
        }
    }

}
