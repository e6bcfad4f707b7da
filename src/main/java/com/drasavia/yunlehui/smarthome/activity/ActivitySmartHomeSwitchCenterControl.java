/*
 * Lets the user choose which smart-home center control to use, then opens ActivitySmartHome with
 * that control's MQTT password. If a current center control is already saved and the screen was
 * not opened in switch mode, it goes straight on and finishes without showing the list. Otherwise
 * it posts to the smart URL, parses the center controls from the response, and passes the result
 * through a Handler message that refreshes the adapter and toggles between the list and an empty
 * page. Picking an item saves it as the current center control. Leaving through the title back
 * button or the back key disconnects the MQTT client.
 */
package com.drasavia.yunlehui.smarthome.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.smarthome.adapter.AdapterSmartHomeSwitchCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivitySmartHomeSwitchCenterControl extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra set to true only by redirectToSwitchControlActivity; when it is true, bindData
     * always shows the list, even if a center control is already saved.
     */
    private static final String SWITCH_FLAG = "switch_flag";
    /**
     * The load callbacks send these codes to mHandler, and the handler refreshes the list or shows
     * a failure toast.
     */
    private static final int MSG_LOAD_DATA_SUCCESS = 101;
    private static final int MSG_LOAD_DATA_FAIL = 102;
    private Activity mActivity;

    private RequestQueue mQueue;                    // 网络请求队列

    private LinearLayout lyTitle;                   // 标题
    private ListView lvSmartHomeCenterControl;      // 中控列表
    private View emptyView;        // 空白页
    private LinearLayout lySmartHomeCenterControlListContent;   // 列表内容
    private TextView tvTitle;                       // 标题标题

    private AdapterSmartHomeSwitchCenterControl mAdapter;   // ListView的适配器
    private List<ItemSmartHomeCenterControl> mItems;           // 列表数据
    private boolean isSwitchCenterControl;          // 是否切换中控

    private Dialog mWaitDialog;                     // 等待对话框

    /**
     * 跳转到当前Activity
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySmartHomeSwitchCenterControl.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 跳转到当前Activity - 切换中空
     */
    public static void redirectToSwitchControlActivity(Context context) {
        Intent intent = new Intent(context, ActivitySmartHomeSwitchCenterControl.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SWITCH_FLAG, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_switch_center_control);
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
     * 初始化组件 - 初始化变量
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterSmartHomeSwitchCenterControl(mActivity);
        // Defaults to false when the extra is absent, as with redirectToActivity.
        isSwitchCenterControl = getIntent().getBooleanExtra(SWITCH_FLAG, false);
    }

    /**
     * 初始化组件 - 初始化view
     */
    private void initView() {
        lyTitle = (LinearLayout) findViewById(R.id.lay_title);
        lvSmartHomeCenterControl = (ListView) findViewById(R.id.lv_smart_home_center_control);
        emptyView = findViewById(R.id.ly_center_control_empty_page);
        // The empty page stays hidden until the first load result reaches checkIsEmptyPage.
        emptyView.setVisibility(View.INVISIBLE);
        lySmartHomeCenterControlListContent = (LinearLayout) findViewById(R.id.ly_smart_home_center_control_list_content);

        tvTitle = (TextView) findViewById(R.id.tv_title);
    }

    /**
     * 初始化组件 - 初始监听器
     */
    private void initListener() {
        lvSmartHomeCenterControl.setOnItemClickListener(this);
        findViewById(R.id.lay_title_back).setOnClickListener(this);
    }

    /**
     * 绑定数据
     * 1.已有当前中控且不是切换中控时，跳过选择中控画面
     * 2.否则获取中控列表
     */
    private void bindData() {
        // 跳过选择中控画面
        if (ItemSmartHomeCenterControl.getCurrentCenterControlInfo() != null && !isSwitchCenterControl) {
            ActivitySmartHome.redirectToActivity(mActivity,
                    ItemSmartHomeCenterControl.getCurrentCenterControlInfo().mqqttPassword);
            finish();
            return;
        }

        // 列表默认值
        lvSmartHomeCenterControl.setAdapter(mAdapter);
        // 从服务端加载数据
        loadDataFromServer();
    }

    /**
     * 从服务端加载数据
     */
    private void loadDataFromServer() {
        // The progress dialog is created once and reused on later loads.
        if (mWaitDialog == null) {
            mWaitDialog = DialogUtils.createProgressDialog(mActivity, null);
        }
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        // The request carries only the base HTTP parameters. The response or error arrives through
        // the listener below.
        VolleyUtils.post(mQueue, Constants.URL_SMART, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                }

                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // mItems is assigned before the message is sent, so the handler reads the
                    // parsed list.
                    mItems = ItemSmartHomeCenterControl.parserCenterControlData(itemResponseBase.data);
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
                    ToastUtils.show(itemResponseBase.message);
                } catch (JSONException e) {
                    // On a parse failure no message is sent, so the adapter and the empty-page
                    // state stay as they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                }
                // The handler shows the failure toast and then still runs checkIsEmptyPage, so an
                // empty adapter shows the empty page.
                mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
            }
        });
    }

    /**
     * 检查是否为空白页
     * 1.如果中控列表不为空，显示列表内容，否则，显示空白页内容
     */
    private void checkIsEmptyPage() {
        // 显示列表内容或空白页内容
        lySmartHomeCenterControlListContent.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        // An empty adapter gets the unbound colour and the title "智能家居"; one or more items get
        // base blue and "切换中控".
        lyTitle.setBackgroundColor(mAdapter.getCount() == 0 ?
                ContextCompat.getColor(this, R.color.smart_home_un_bind_status) : ContextCompat.getColor(this, R.color.base_blue));

        tvTitle.setText(mAdapter.getCount() == 0 ? "智能家居" : "切换中控");
    }

    /**
     * ListView点击事件监听器
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the row, opens the smart home screen with that row's password, and saves the row
        // as the current center control. bindData's skip and ActivitySmartHomeAC's client setup
        // later read this saved row.
        mAdapter.updateSelectedItemHome(position);
        // 进入智能家居界面
        ActivitySmartHome.redirectToActivity(mActivity, mAdapter.getItem(position).mqqttPassword);
        // 保存当前访问的中控信息
        ItemSmartHomeCenterControl.saveCurrentCenterControlInfo(mAdapter.getItem(position));
        finish();
    }

    /**
     * 点击事件监听器 - 返回
     */
    @Override
    public void onClick(View v) {
        // Only the title back button is registered here, so any click leaves the screen and
        // disconnects the shared MQTT client.
        finish();
        SmartHomeMsgUtils.getInstance().disConnectClient();
    }

    /**
     * 消息处理
     * 1.请求数据加载成功，刷新列表数据
     * 2.请求数据加载失败，显示"数据加载失败"提示语
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message, success or failure, ends in checkIsEmptyPage, so the list/empty
            // toggle and title always follow the adapter count.
            switch (msg.what) {
                case MSG_LOAD_DATA_SUCCESS:
                    mAdapter.notifyDataSetChanged(mItems);
                    break;

                case MSG_LOAD_DATA_FAIL:
                    ToastUtils.show("数据加载失败");
                    break;
            }

            // 检查是否为空白页
            checkIsEmptyPage();
        }
    };

    /**
     * 监听系统按键 - 返回键监听
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The back key also disconnects the shared MQTT client, matching the title back button.
        SmartHomeMsgUtils.getInstance().disConnectClient();
    }
}
