/*
 * Callback for a Baidu location result, delivered as one BDLocation per call.
 */
package com.drasavia.yunlehui.tools.location;

import com.baidu.location.BDLocation;

/**
 * 百度地图定位监听
 */
public interface MapListener {

    void onReceiveLocation(BDLocation bdLocation);
}
