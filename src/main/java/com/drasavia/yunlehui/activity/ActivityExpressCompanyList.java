/*
 * Lets the user pick an express company and returns the choice to the calling activity. The list
 * is shown first from a per-user cache and then from the server; both paths replace mItems and
 * post MSG_LOAD_DATA_SUCCESS so that the handler refreshes the adapter. The name and value of the
 * last choice are preloaded from SPUtils. Tapping a row updates both the adapter's selection and
 * the pending name and value, and Save returns them to the caller through setResult.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterExpressCompanyList;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemExpressCompany;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityExpressCompanyList extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {


    /**
     * 静态常量
     */
    private final static int MSG_LOAD_DATA_SUCCESS = 100;
    private final static int MSG_LOAD_DATA_FAIL = 101;
    /**
     * The current user's id is appended to this prefix, so each user has a separate cached list.
     */
    private static final String KEY_EXPRESS_COMPANY_SAVE_IN_CACHE = "key_express_company_save_in_cache";
    //活动对象
    private Activity mActivity;
    //网路请求对象
    private RequestQueue mQueue;
    //UI控件
    private ListView lvExpressCompany;
    //适配器
    private AdapterExpressCompanyList mAdapter;
    //数据源
    private List<ItemExpressCompany> mItems;
    //已选择的快递公司
    private String mExpressCompanyName;
    /**
     * Both fields start from stored preferences, or empty strings when none exist. Save therefore
     * works without a new tap if a company was chosen before.
     */
    private String mExpressCompanyValue;

    //消息机制
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //加载网络数据成功
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChange(mItems);
                    break;
                //加载网络数据失败
                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show(R.string.toast_network_error);
                    break;
            }
        }
    };

    /**
     * 页面跳转
     *
     * @param context
     */
    public static void redirectToActivity(Context context, int requestCode) {
        // The context is cast to Activity, so callers must pass one; the result comes back to that
        // activity's onActivityResult with requestCode.
        Intent intent = new Intent(context, ActivityExpressCompanyList.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_compant_list);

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


    /**
     * 初始化常用变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterExpressCompanyList(mActivity);
        // These preference keys are the same strings used as the result extra keys in onClick.
        mExpressCompanyName = SPUtils.getInstance().getString("key_current_express_company_name", "");
        mExpressCompanyValue = SPUtils.getInstance().getString("key_current_express_company_value", "");
    }

    /**
     * 初始化UI控件
     */
    private void initView() {
        lvExpressCompany = (ListView) findViewById(R.id.lv_express_company_list);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        findViewById(R.id.lay_save).setOnClickListener(this);
        lvExpressCompany.setOnItemClickListener(this);
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // The adapter is attached before either load, so the handler's notify call always updates
        // a bound list.
        lvExpressCompany.setAdapter(mAdapter);
        getDataFromCache();
        getExpressCompany();
    }

    private void getDataFromCache() {
        DBCacheUtils.getInstance().getData(KEY_EXPRESS_COMPANY_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUser().id, new DBHelper.GetDbData() {
            @Override
            public void getData(String data) {
                // A null or empty cache entry is skipped, and a malformed one is only logged.
                if (data != null && data.length() > 0) {
                    try {
                        ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(data);
                        mItems = ItemExpressCompany.parserExpressCompany(itemResponseBase.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取快递公司列表
     */
    private void getExpressCompany() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/express/get-express-company-list", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // A non-zero cn does nothing: no toast is shown and the cached list stays as
                    // it is.
                    if (itemResponseBase.cn == 0) {
                        mItems = ItemExpressCompany.parserExpressCompany(itemResponseBase.data);
                        mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                        // The raw response is cached only after it has parsed successfully.
                        DBCacheUtils.getInstance().saveData(KEY_EXPRESS_COMPANY_SAVE_IN_CACHE + SPUtils.getInstance().getCurrentUser().id, response);
                    }
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tap only stages the selection; nothing is returned until Save is pressed.
        mAdapter.resetExpressCompanySelectedStatus(position);
        mExpressCompanyName = mAdapter.getItem(position).expressCompanyName;
        mExpressCompanyValue = mAdapter.getItem(position).expressCompanyValue;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            //保存快递信息
            case R.id.lay_save:
                // Only the name is checked; an empty value is returned as is.
                if (TextUtils.isEmpty(mExpressCompanyName)) {
                    ToastUtils.show("请选择快递公司");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("key_current_express_company_name", mExpressCompanyName);
                intent.putExtra("key_current_express_company_value", mExpressCompanyValue);
                // The caller tells this result apart by the result code that
                // ActivityExpressInputNumber defines.
                setResult(ActivityExpressInputNumber.RESULT_CODE_SELECTED_EXPRESS_COMPANY, intent);
                finish();
                break;
        }
    }
}
