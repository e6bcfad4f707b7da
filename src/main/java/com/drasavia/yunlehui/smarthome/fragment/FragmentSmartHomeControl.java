/*
 * Asks the current control center for its room list over a publish/subscribe channel, then shows
 * one tab and one device page per room. Server replies come in through handServerResponse. A reply
 * starting with "GETROOMRES" replaces mItems, and any other reply is wrapped in a message.
 * mhandler then either rebuilds the tabs and pager, or posts the reply string on the default
 * EventBus. mItems is written on the thread that calls handServerResponse and read on the
 * handler's looper. initview uses the views found in onCreateView, so a room reply must not be
 * handled before the view exists.
 */
package com.drasavia.yunlehui.smarthome.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.adapter.AdapterSmartHomeRoom;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDeviceOrder;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.EventBus;

public class FragmentSmartHomeControl extends Fragment {
    private View mView;
    private MagicIndicator magicIndicator;
    private LinearLayout layout;
    private List<ItemSmartHomeDevice> mItems = new ArrayList<ItemSmartHomeDevice>();
    private ArrayList<Fragment> fragmentArrayList = new ArrayList<Fragment>();
    private ViewPager mviewpager;

    private String data;
    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_ROOM_DATA:
                    initview();

                    break;
                case GET_ROOM_DEVICES:
                    // The raw reply travels as the message's obj and goes to EventBus subscribers
                    // of String.
                    data = (String) msg.obj;

                    if (!data.isEmpty()) {
                        EventBus.getDefault().post(data);
                    }
                    break;
            }
        }
    };

    /**
     * This builds the tab navigator from the current mItems and builds a matching page list, so
     * tab i and page i refer to the same room.
     */
    private void initview() {


        CommonNavigator commonNavigator = new CommonNavigator(getContext());

        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mItems == null ? 0 : mItems.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(mItems.get(i).RoomName);

                // The left padding is one seventh of the screen width, for example 1080 / 7 = 154
                // px.
                simplePagerTitleView.setPadding(ScreenUtils.getScreenWidth(context) / 7, 0, 0, 0);
                simplePagerTitleView.setNormalColor(Color.parseColor("#000000"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#41acff"));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index captured for this title selects the page at that same
                        // position.
                        mviewpager.setCurrentItem(i);
                    }
                });

                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.parseColor("#40c4ff"));

                return null;
            }
        });


        // Clearing the list first means a repeated room reply rebuilds the pages instead of
        // appending duplicates.
        fragmentArrayList.clear();
        for (int i = 0; i < mItems.size(); i++) {
            // Each page is created from its room's RoomID.
            FragmentSmartHomeRoomDevices contralFragment = FragmentSmartHomeRoomDevices.getFragment(mItems.get(i).RoomID);
            fragmentArrayList.add(contralFragment);
        }

        // The child fragment manager is used because the pages are nested inside this fragment.
        mviewpager.setAdapter(new AdapterSmartHomeRoom(getChildFragmentManager(), fragmentArrayList));
        magicIndicator.setNavigator(commonNavigator);
        // Binding keeps the navigator's selection in step with pager scrolls and page changes.
        ViewPagerHelper.bind(magicIndicator, mviewpager);
    }

    private HorizontalScrollView scrllview;
    private int mIndicatorWidth;
    private int mCurrentIndex;


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mView = inflater.inflate(R.layout.fragment_fragment_smart_home_contron, null);
        magicIndicator = (MagicIndicator) mView.findViewById(R.id.magic);
        magicIndicator.setBackgroundColor(Color.parseColor("#ffffff"));
        mviewpager = (ViewPager) mView.findViewById(R.id.smart_home_room_viewpager);

        // The room request goes out as soon as the view is built; its reply arrives later through
        // handServerResponse.
        loadDataFromServer();
        return mView;


    }


    /**
     * These message codes tell mhandler whether a reply carried room data or a device reply to
     * forward.
     */
    private static final int GET_ROOM_DATA = 1;
    private static final int GET_ROOM_DEVICES = 2;

    //从服务器获取数据
    private void loadDataFromServer() {
        // The room request is published on the current control center's publish topic, and its
        // subscribe topic is then registered.
        SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish, ItemSmartHomeDeviceOrder.getReqSmartHomeRoom());
        SmartHomeMsgUtils.getInstance().setSubscribeMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPubscribe);
    }

    //处理服务器发送的数据返回
    public void handServerResponse(String response) {
        // A null or empty reply is ignored.
        if (TextUtils.isEmpty(response))
            return;
        if (response.startsWith("GETROOMRES")) {
            // mItems is replaced before the message is sent, so the handler builds from the new
            // list.
            mItems = ItemSmartHomeDevice.parserSmartHomeRoomResData(response);
            mhandler.sendEmptyMessage(GET_ROOM_DATA);

        } else {
            // obtainMessage takes a message targeted at mhandler, and the reply string rides in
            // obj.
            Message message = mhandler.obtainMessage();
            message.what = GET_ROOM_DEVICES;
            message.obj = response;

            mhandler.sendMessage(message);
        }

    }
}
