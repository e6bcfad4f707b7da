/*
 * Shows the smart-home scenes in a list, asks for them over the publish channel, and executes a
 * scene when its row is tapped. Replies come in from outside through handServerResponse and become
 * Handler messages, so adapter and view updates run on the Handler's looper thread. The status
 * text doubles as a state flag: while it shows the click-to-get-scene text, scene requests are
 * skipped and the empty page acts as a retry button. Delayed messages chain actions (request, then
 * check or refresh) so the page settles even if no reply arrives.
 */
package com.drasavia.yunlehui.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.adapter.AdapterSmartHomeScene;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDeviceOrder;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeScene;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentSmartHomeScene extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Activity mActivity;
    private View mView;
    // 控件
    private View emptyPage;
    private ListView lvScene;
    private AdapterSmartHomeScene mAdapter;
    private TextView tvLoadingStatus;
    // 记录数据
    private List<ItemSmartHomeScene> mItems;
    // 连接服务器失败
    private boolean isConnectLost;
    // 上次点击时间
    private long mClickEmptyTime;
    /**
     * The tap times start at 0, so the first tap of each kind always passes the debounce check.
     */
    private long mClickSceneTime;
    // 消息
    private static final int MSG_GET_ALL_SCENE = 1001;
    private static final int MSG_GET_ALL_SCENE_FAIL = 1002;
    private static final int MSG_CONNECT_SERVER_FAIL = 1003;
    private static final int MSG_REFRESH_ALL_SCENE = 1004;
    private static final int MSG_RELOAD_ALL_SCENE = 1005;
    private static final int MSG_RELOAD_ALL_DEVICES = 1006;
    private static final int MSG_CHECK_EMPTY_SCENE = 1007;

    /**
     * The Handler is built with no Looper, so it binds to the thread that creates the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ALL_SCENE:
                    mAdapter.notifyDataSetChanged(mItems);
                    checkEmptyPage();
                    break;
                case MSG_GET_ALL_SCENE_FAIL:
                    checkEmptyPage();
                    break;
                case MSG_CONNECT_SERVER_FAIL:
                    // The flag is set before checkEmptyPage because that method reads it and then
                    // clears it.
                    isConnectLost = true;
                    mAdapter.clearSceneData();
                    checkEmptyPage();
                    break;
                case MSG_REFRESH_ALL_SCENE:
                    postSceneOrder();
                    break;
                case MSG_RELOAD_ALL_SCENE:
                    postSceneOrder();
                    // Scenes are requested first, and the all-devices request follows one second
                    // later.
                    mHandler.sendEmptyMessageDelayed(MSG_RELOAD_ALL_DEVICES, 1000);
                    break;
                case MSG_RELOAD_ALL_DEVICES:
                    SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish,
                            ItemSmartHomeDeviceOrder.getReqEquipmentInfoOrder(ItemSmartHomeDevice.DeviceType.DEVICEALL));
                    break;
                case MSG_CHECK_EMPTY_SCENE:
                    checkEmptyPage();
                    break;
            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initVariable must run before bindData, which needs the adapter; initView must run before
        // initListener, which needs the views.
        mView = inflater.inflate(R.layout.fragment_smart_home_scene, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    /**
     * 初始化控制变量
     */
    private void initVariable() {
        mActivity = getActivity();
        mAdapter = new AdapterSmartHomeScene(mActivity);
        mItems = new ArrayList<>();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        lvScene = (ListView) mView.findViewById(R.id.lv_smart_home_scene);
        emptyPage = mView.findViewById(R.id.ly_scene_empty_page);
        tvLoadingStatus = (TextView) mView.findViewById(R.id.tv_scene_status);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        lvScene.setOnItemClickListener(this);
        // The empty page only accepts taps after checkEmptyPage sees a lost connection and enables
        // it.
        emptyPage.setEnabled(false);
        emptyPage.setOnClickListener(this);
    }

    private void bindData() {
        lvScene.setAdapter(mAdapter);
    }

    /**
     * 检查为空界面
     */
    private void checkEmptyPage() {
        // With 0 scenes the list is hidden and the empty page shown; with 3 scenes it is the
        // reverse.
        lvScene.setVisibility(mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        emptyPage.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        String connectFailTag = mActivity.getString(R.string.txt_smart_home_click_get_scene);
        // The no-scene text does not overwrite the retry prompt, so the retry state outlives a
        // later empty refresh.
        if (0 == mAdapter.getCount() && !connectFailTag.equals(tvLoadingStatus.getText().toString())) {
            tvLoadingStatus.setText(R.string.txt_smart_home_no_scene);
        }
        if (isConnectLost) {
            tvLoadingStatus.setText(R.string.txt_smart_home_click_get_scene);
            emptyPage.setEnabled(true);
        }
        // Clearing the flag makes a lost connection enable the retry page only once per report.
        isConnectLost = false;
    }

    /**
     * An empty reply is treated as a failure, "msg_connect_lost" as a lost connection, and a reply
     * starting with GETSCENERES is parsed; any other reply is ignored.
     */
    public void handServerResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            mHandler.sendEmptyMessage(MSG_GET_ALL_SCENE_FAIL);
        } else if ("msg_connect_lost".equals(response)) {
            mHandler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
        } else if (response.startsWith("GETSCENERES")) {
            // The field is replaced before the message is sent, because the Handler reads mItems
            // only when it runs.
            mItems = ItemSmartHomeScene.parserSceneData(response);
            mHandler.sendEmptyMessage(MSG_GET_ALL_SCENE);
        }
    }

    private void postSceneOrder() {
        // While the retry prompt is showing, no request is sent and no empty check is scheduled.
        if (!mActivity.getString(R.string.txt_smart_home_click_get_scene).equals(tvLoadingStatus.getText().toString())) {
            SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish,
                    ItemSmartHomeDeviceOrder.getReqEquipmentInfoOrder(ItemSmartHomeDevice.DeviceType.SCENE));
            // After 2.5 seconds the empty page is re-checked whether or not a reply came.
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_EMPTY_SCENE, 2500);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap within 1 s of the last tap is dropped and also restarts the window. With taps at
        // 0, 600 and 1200 ms after a pause, only the first is sent, because 1200−600 is under
        // 1000.
        if (System.currentTimeMillis() - mClickSceneTime < 1000) {
            mClickSceneTime = System.currentTimeMillis();
            return;
        }
        SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish,
                ItemSmartHomeDeviceOrder.getReqSceneStateOrder(mAdapter.getItem(position).sceneId, mAdapter.getItem(position).sceneState));
        // The list is re-requested one second later to show the new scene state.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL_SCENE, 1000);
        mClickSceneTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        if (v == emptyPage) {
            // This uses the same drop-and-restart debounce as scene taps, with a 2 s window.
            if (System.currentTimeMillis() - mClickEmptyTime < 2000) {
                mClickEmptyTime = System.currentTimeMillis();
                return;
            } else {
                mClickEmptyTime = System.currentTimeMillis();
            }
            // Replacing the retry prompt lets the postSceneOrder gate pass when
            // MSG_RELOAD_ALL_SCENE fires.
            tvLoadingStatus.setText("场景获取中...");
            SmartHomeMsgUtils.getInstance().reconnectClient();
            // The empty page is disabled again until the next lost connection re-enables it.
            emptyPage.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_RELOAD_ALL_SCENE, 1500);
        }
    }

    /**
     * 延时加载场景命令
     */
    public void delayPostSceneOrder() {
        // Scenes are requested after 500 ms through the same status-text gate as other requests.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postSceneOrder();
            }
        }, 500);
    }
}
