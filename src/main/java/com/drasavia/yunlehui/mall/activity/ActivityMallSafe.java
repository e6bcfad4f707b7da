/*
 * Shows the mall security settings screen: whether a payment password is set, plus two links that
 * open in the in-app browser. The screen is filled twice from the same response format. First it
 * loads a locally cached copy of the last good server reply, then it makes a live POST on every
 * resume, and a successful live reply overwrites that cache. Both paths go through parserData,
 * which sets the fields mHasPassword, mAllSafeUrl and mDescriptionUrl and the status label that
 * onClick later relies on.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMallSafe extends BaseActivity implements View.OnClickListener {
    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private View layPassword;
    private TextView tvPasswordStatus;
    private View layAllSafe;
    private View layDescription;

    private boolean mHasPassword;
    private String mAllSafeUrl;
    private String mDescriptionUrl;

    /**
     * Key under which the raw JSON of the last successful security-settings response is stored and
     * later read back by getDataFromCache.
     */
    private final String DB_CACHE_KEY = "mall_safe_info_key";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from any Context, including one that is not an
     * Activity.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMallSafe.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_safe);
        initVariable();
        initView();
        initListener();
        // Only the cached copy is shown here; the live request is left to onResume, which the
        // lifecycle runs after onCreate, so a first open can show cached data and then replace it
        // with fresh data.
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue created in initVariable so it does not outlive this screen.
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
        layBack = findViewById(R.id.lay_title_back);
        layPassword = findViewById(R.id.lay_mall_safe_password);
        tvPasswordStatus = (TextView) findViewById(R.id.tv_mall_safe_password_status);
        layAllSafe = findViewById(R.id.lay_mall_safe_all_safe);
        layDescription = findViewById(R.id.lay_mall_safe_description);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from the password flow refreshes the password
        // status.
        getDataFromService();
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layPassword.setOnClickListener(this);
        layAllSafe.setOnClickListener(this);
        layDescription.setOnClickListener(this);
    }

    private void bindData() {
        getDataFromCache();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(DB_CACHE_KEY, new DBHelper.GetDbData() {
            @Override
            public void getData(String result) {
                // With nothing cached yet, the default layout and the null fields are left as they
                // are.
                if (result == null || result.isEmpty()) {
                    return;
                }
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);
                    // A cn of 0 marks success; a cached reply with any other code is ignored.
                    if (item.cn == 0) {
                        parserData(item.data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void getDataFromService() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/member/securitySetting", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);
                    if (item.cn == 0) {
                        // Parsing comes before saving, so a reply whose data throws while parsing
                        // never reaches the cache.
                        parserData(item.data);
                        DBCacheUtils.getInstance().saveData(DB_CACHE_KEY, result);
                    } else {
                        ToastUtils.show(item.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void parserData(JSONObject json) throws JSONException {
        // Only an isSetPassword value of exactly 1 counts as set; for example, 0 or 2 both show
        // the off text.
        mHasPassword = JsonParserBase.getInt(json, "isSetPassword") == 1;
        mAllSafeUrl = JsonParserBase.getString(json, "fullCoverageUrl");
        mDescriptionUrl = JsonParserBase.getString(json, "securityNoteUrl");

        if (mHasPassword) {
            tvPasswordStatus.setText(R.string.txt_mall_safe_password_on);
        } else {
            tvPasswordStatus.setText(R.string.txt_mall_safe_password_off);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layPassword) {
            ActivityMallSafeValidatePhone.redirectToActivity(mActivity); // 注意，在本界面内，设置密码或修改密码，流程一致，不进行判断，统一跳转到验证码流程界面
        } else if (v == layAllSafe) {
            // A null or empty URL, as before any reply has been parsed, shows a notice and retries
            // the fetch instead of opening the browser with nothing to load.
            if (!TextUtils.isEmpty(mAllSafeUrl)) {
                ActivityBrowser.redirectToActivity(mActivity, mAllSafeUrl, getString(R.string.txt_mall_safe_all_safe));
            } else {
                ToastUtils.show(R.string.toast_mall_safe_all_safe_empty);
                getDataFromService();
            }
        } else if (v == layDescription) {
            if (!TextUtils.isEmpty(mDescriptionUrl)) {
                ActivityBrowser.redirectToActivity(mActivity, mDescriptionUrl, getString(R.string.txt_mall_safe_description));
            } else {
                ToastUtils.show(R.string.toast_mall_safe_description_empty);
                getDataFromService();
            }
        }
    }
}
