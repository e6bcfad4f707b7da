/*
 * Shows the smart-home devices of one room in a six-column grid, with an empty page standing in
 * when there are none. Each time the page becomes visible, it publishes a room-device request to
 * the current control center and subscribes to that center's reply topic. Replies arrive as
 * EventBus strings in handServerResponse, which turns them into handler messages so that the
 * adapter and views are changed only from the handler. The handler feeds the adapter and calls
 * checkEmptyPage, which picks the status text and, after a delay, whether the list or the empty
 * page shows. Tapping the empty page reconnects the client and requests every device again.
 */
package com.drasavia.yunlehui.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.adapter.AdapterSmartHomeCenterControlDeviceone;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDeviceOrder;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentSmartHomeRoomDevices extends Fragment implements View.OnClickListener {
    // 获取房间ID
    private static final String GET_ROOMID = "ROOMID";
    private static final String GET_DATA = "roomdevices";
    private Activity mActivity;
    // 已有数据
    private List<ItemSmartHomeDevice> mItems;
    private AdapterSmartHomeCenterControlDeviceone mAdapter;
    private View mView;
    // 控件
    private RecyclerView rvControl;
    private TextView tvLoadingStatus;
    private View emptyPage;
    // 连接丢失
    private boolean isConnectLost;
    /**
     * Time in ms of the last tap on the empty page, used to drop taps that come less than 2000 ms
     * apart.
     */
    private long mClickEmptyTime;
    /**
     * 消息
     */
    private static final int MSG_GET_ALL_DEVICES = 2001;
    private static final int MSG_REFRESH_DEVICE_STATUS = 2002;
    private static final int MSG_CONNECT_SERVER_FAIL = 2003;
    private static final int MSG_GET_ALL_DEVICES_FAIL = 2004;
    private static final int MSG_RELOAD_ALL_DEVICES = 2005;
    private static final int MSG_CHECK_EMPTY_CONTROL = 2006;

    /**
     * The room ID is stored in the arguments because bindData reads it back from there.
     */
    public static FragmentSmartHomeRoomDevices getFragment(int roomID) {
        FragmentSmartHomeRoomDevices fragment = new FragmentSmartHomeRoomDevices();
        Bundle bundle = new Bundle();
        bundle.putInt(GET_ROOMID, roomID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ALL_DEVICES:
                    mAdapter.notifyDataSetChanged(mItems);
                    checkEmptyPage();
                    break;
                case MSG_REFRESH_DEVICE_STATUS:
                    // If the adapter cannot apply the NOTIFY update, the empty-page check runs
                    // again.
                    if (!mAdapter.isUpdateDeviceStateSuccess((String) msg.obj)) {
                        checkEmptyPage();
                    }
                    break;
                case MSG_CONNECT_SERVER_FAIL:
                    // Makes checkEmptyPage show the tap-to-retry text; checkEmptyPage clears this
                    // flag afterwards.
                    isConnectLost = true;
                    mAdapter.clearDeviceData();
                    checkEmptyPage();
                    break;
                case MSG_GET_ALL_DEVICES_FAIL:
                    checkEmptyPage();
                    break;
                case MSG_RELOAD_ALL_DEVICES:
                    // Sent 1500 ms after a tap; asks for all device types, then checks the page
                    // 2500 ms later, so the list/empty switch lands about 6000 ms after the tap.
                    SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish,
                            ItemSmartHomeDeviceOrder.getReqEquipmentInfoOrder(ItemSmartHomeDevice.DeviceType.DEVICEALL));
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_EMPTY_CONTROL, 2500);
                    break;
                case MSG_CHECK_EMPTY_CONTROL:
                    checkEmptyPage();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_smart_home_room_devices, container, false);
        initVariable();
        initView();
        initListener();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run many times, so the guard keeps the fragment from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        emptyPage = mView.findViewById(R.id.ly_empty_page);
        tvLoadingStatus = (TextView) mView.findViewById(R.id.tv_loading_status);
        rvControl = (RecyclerView) mView.findViewById(R.id.rv_smart_home_room_devices);
        rvControl.setHasFixedSize(true);
        // Six spans: items of view type 0 take 3 spans (two per row), all others take 2 (three per
        // row).
        final GridLayoutManager manager = new GridLayoutManager(mActivity, 6);
        rvControl.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == 0 ? 3 : 2;
            }
        });
        rvControl.setAdapter(mAdapter);
    }

    private void initVariable() {
        mActivity = getActivity();
        mItems = new ArrayList<>();
        mAdapter = new AdapterSmartHomeCenterControlDeviceone(mActivity);
    }

    /**
     * 设置监听
     */
    private void initListener() {
        // Disabled while a reload is in progress and enabled again by checkEmptyPage.
        emptyPage.setEnabled(true);
        emptyPage.setOnClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible, the room is requested again and the empty page is
        // shown first; only a later checkEmptyPage can reveal the list.
        if (isVisibleToUser) {
            bindData();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyPage.setVisibility(View.VISIBLE);
                    rvControl.setVisibility(View.GONE);
                }
            });
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void bindData() {
        int roomID = getArguments().getInt(GET_ROOMID);
        loadDataFromServer(roomID);
    }

    /**
     * 检查为空界面
     */

    private void checkEmptyPage() {
        // The switch reads the item count 2000 ms from now, not now, so it reflects data that
        // arrives during the delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvControl.setVisibility(mAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                emptyPage.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, 2000);
        String connectFailTag = mActivity.getString(R.string.txt_smart_home_click_get_control_devices);
        // Keeps an existing tap-to-retry prompt instead of overwriting it with the no-device text;
        // a lost connection sets that prompt below in any case.
        if (0 == mAdapter.getItemCount() && !connectFailTag.equals(tvLoadingStatus.getText().toString())) {
            tvLoadingStatus.setText(R.string.txt_smart_home_no_device);
        }
        if (isConnectLost) {
            tvLoadingStatus.setText(R.string.txt_smart_home_click_get_control_devices);
        }
        emptyPage.setEnabled(true);
        isConnectLost = false;
    }

    @Override
    public void onClick(View v) {
        if (v == emptyPage) {
            // Every tap, even an ignored one, resets the timer: taps at 0, 1500, 3000 and 3600 ms
            // are accepted, ignored, ignored and accepted in turn.
            if (System.currentTimeMillis() - mClickEmptyTime < 2000) {
                mClickEmptyTime = System.currentTimeMillis();
                return;
            } else {
                mClickEmptyTime = System.currentTimeMillis();
            }
            // This text stays until checkEmptyPage replaces it.
            tvLoadingStatus.setText("设备获取中...");
            SmartHomeMsgUtils.getInstance().reconnectClient();
            // Blocks further taps until the reload chain reaches checkEmptyPage.
            emptyPage.setEnabled(false);
            mHandler.sendEmptyMessageDelayed(MSG_RELOAD_ALL_DEVICES, 1500);
        }
    }

    /**
     * 从服务器加载数据
     */
    private void loadDataFromServer(final int roomID) {
        // Sends the room-device request on the current control center's publish topic, then
        // subscribes to its reply topic.
        SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish,
                ItemSmartHomeDeviceOrder.getReqSmartHomeRoomDevices(roomID));
        SmartHomeMsgUtils.getInstance().setSubscribeMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPubscribe);
    }

    /**
     * 处理服务器返回结果
     */
    @Subscribe
    public void handServerResponse(String response) {
        // Dispatches on the content: an empty string is a load failure, the connect-lost marker is
        // a connection failure, and a NOTIFY prefix is a status update. A room-device reply counts
        // only while this page is visible. Any other string is ignored.
        if (TextUtils.isEmpty(response)) {
            mHandler.sendEmptyMessage(MSG_GET_ALL_DEVICES_FAIL);
        } else if ("msg_connect_lost".equals(response)) {
            mHandler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
        } else if (response.startsWith("NOTIFY")) {
            // The raw string is passed on so the adapter can parse which device changed.
            Message message = new Message();
            message.obj = response;
            message.what = MSG_REFRESH_DEVICE_STATUS;
            mHandler.sendMessage(message);
        } else if (response.startsWith("GETDEVICEBYROOMIDRES") && getUserVisibleHint()) {
            // A null parse result sends no message, so the view keeps its current state.
            mItems = ItemSmartHomeDevice.parserSmartHomeAllDeviceResData(response);
            if (null != mItems) {
                mHandler.sendEmptyMessage(MSG_GET_ALL_DEVICES);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The fragment registers in onStart but unregisters only here, so it keeps receiving
        // events while it is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
