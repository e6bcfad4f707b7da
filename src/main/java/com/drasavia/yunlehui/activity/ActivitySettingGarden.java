/*
 * Shows the user's current garden (community), refreshes it from the server, and lets the user
 * quit it or open the garden chooser. onResume calls bindData each time the screen comes to the
 * front, and bindData reads garden_id from preferences, where 0 means no garden. A nonzero id
 * shows the cached ItemGarden at once, then loadGardenInfoFromService replaces it with server data
 * and writes that back to the cache. quitGarden posts a removal and, on success, sets garden_id to
 * 0 and rebinds, which switches the screen to the no-garden layout. One Volley queue per activity
 * is created in onCreate and stopped in onDestroy.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivitySettingGarden extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous response listeners can pass it as a Context.
     */
    private Activity mActivity;
    private View btnBack;
    private View btnQuitGarden;
    /**
     * Per-activity request queue shared by both requests; stopping it in onDestroy halts dispatch
     * of anything still queued.
     */
    private RequestQueue mQueue;
    /**
     * Single progress dialog shared by quitGarden and both request callbacks.
     */
    private Dialog dialogProgress;
    private TextView tvName;
    private TextView tvDescription;
    private View layHasGarden;
    private View layHasNoGarden;
    /**
     * Refreshed from preferences on every bindData and sent as communityId; 0 means the user has
     * no garden.
     */
    private int mGardenId;
    private ImageView ivAvatar;
    private View btnJoinGarden;

    /**
     * The NEW_TASK flag lets a Context that is not an Activity start this screen.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySettingGarden.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_garden);
        // initView must run before initListener, which attaches listeners to the views it finds;
        // data binding is left to onResume.
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        // Binding here rather than in onCreate picks up a garden chosen in ActivityChooseGarden
        // when the user returns, and reloads it from the server each time.
        bindData();
        super.onResume();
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
    }

    private void initView() {
        btnBack = findViewById(R.id.lay_setting_garden_back);
        btnQuitGarden = findViewById(R.id.tv_setting_garden_quit);
        btnJoinGarden = findViewById(R.id.tv_setting_garden_join);
        layHasGarden = findViewById(R.id.lay_setting_garden_show_garden);
        layHasNoGarden = findViewById(R.id.lay_setting_garden_no_garden);
        ivAvatar = (ImageView) findViewById(R.id.iv_setting_garden_avatar);
        tvName = (TextView) findViewById(R.id.tv_setting_garden_name);
        tvDescription = (TextView) findViewById(R.id.tv_setting_garden_description);
        dialogProgress = DialogUtils.createProgressDialog(this, null);
    }

    private void initListener() {
        btnBack.setOnClickListener(this);
        btnQuitGarden.setOnClickListener(this);
        btnJoinGarden.setOnClickListener(this);
    }

    private void bindData() {
        // Example: a stored 0 shows the no-garden layout and sends no request; a stored 5 shows
        // the cached garden and requests communityId=5.
        mGardenId = SPUtils.getInstance().getInt("garden_id", 0);
        if (mGardenId == 0) {
            layHasGarden.setVisibility(View.GONE);
            layHasNoGarden.setVisibility(View.VISIBLE);
        } else {
            // Showing the cached garden first keeps the screen filled while the request runs; a
            // saved garden must exist whenever garden_id is nonzero.
            ItemGarden item = SPUtils.getInstance().getCurrentGarden();
            tvName.setText(item.name);
            tvDescription.setText(item.address);
            ImageUtils.loadImage(mActivity, item.logo, ivAvatar, R.drawable.default_img);
            layHasGarden.setVisibility(View.VISIBLE);
            layHasNoGarden.setVisibility(View.GONE);
            loadGardenInfoFromService();
        }
    }

    private void loadGardenInfoFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("communityId", mGardenId + "");
        // The callbacks update views on this activity, so they rely on the queue still running.
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-info", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogProgress.dismiss();
                        try {
                            ItemResponseBase result = ItemResponseBase.parserBaseResponse(response);
                            // A cn of 0 means success; the new values replace both the views and
                            // the cache, so the next bindData shows them without waiting.
                            if (result.cn==0) {
                                ItemGarden itemNew = ItemGarden.parserMyGarden(result.data.getJSONObject("community"));
                                tvName.setText(itemNew.name);
                                tvDescription.setText(itemNew.address);
                                ImageUtils.loadImage(mActivity, itemNew.logo, ivAvatar, R.drawable.default_img);
                                SPUtils.getInstance().saveCurrentGarden(itemNew);
                                // Returning skips the toast below, which is reached when cn is
                                // nonzero or the JSON cannot be parsed.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.show(R.string.toast_network_error);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(R.string.toast_network_error);
                        dialogProgress.dismiss();
                    }
                });
    }

    private void quitGarden() {
        if (Constants.isTestIn()) {//测试帐号不能退园区
            ToastUtils.show("Testing acount can not quit from the garden");
            return;
        }
        // The dialog is dismissed in both callbacks.
        dialogProgress.show();
        // Only the base parameters are sent; no garden id is added.
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/remove-community", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase result = ItemResponseBase.parserBaseResponse(response);
                            // The server's message is shown whatever cn is.
                            ToastUtils.show(result.message);
                            if (result.cn == 0) {
                                // Clearing garden_id is what makes the bindData call below switch
                                // to the no-garden layout.
                                SPUtils.getInstance().putInt("garden_id", 0);
                            }
                        } catch (JSONException ex) {
                            ToastUtils.show(R.string.toast_network_error);
                        }
                        dialogProgress.dismiss();
                        // Runs even when cn is nonzero or parsing failed; in that case the
                        // still-stored garden is shown and reloaded.
                        bindData();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        ToastUtils.show(R.string.toast_network_error);
                        dialogProgress.dismiss();
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        // Each of the three clickable views registered in initListener has its own case.
        switch (v.getId()) {
            case R.id.lay_setting_garden_back:
                finish();
                break;
            case R.id.tv_setting_garden_quit:
                quitGarden();
                break;
            case R.id.tv_setting_garden_join:
                ActivityChooseGarden.redirectToActivity(this);
                break;
        }
    }
}
