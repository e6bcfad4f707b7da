package com.drasavia.yunlehui.tools.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.tools.SPUtils;

/**
 * 百度定位：定位一次，成功时把位置保存为 location_*
 */
public class LocationUtils implements MapListener {

    private static LocationUtils sInstance;

    private final LocationClient mLocationClient;

    private OnLocationReceived mListener;

    public static LocationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LocationUtils();
        }
        return sInstance;
    }

    private LocationUtils() {
        mLocationClient = new LocationClient(App.getInstance());
        LocationClientOption option = new LocationClientOption();
        // Coordinates are in bd09ll, so saved latitude and longitude are Baidu coordinates.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                LocationUtils.this.onReceiveLocation(location);
            }
        });
    }

    public void updateLocation() {
        updateLocation(null);
    }

    /**
     * 开始定位，结果交给 listener（可以为 null）
     */
    public void updateLocation(OnLocationReceived listener) {
        // A second call before a result replaces the earlier listener, and that listener is never
        // called.
        mListener = listener;
        mLocationClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Stopped on the first result so that each start yields one fix.
        mLocationClient.stop();
        // Only GPS and network fixes are saved; other results still reach the listener, so callers
        // must check getLocType.
        if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
            SPUtils sp = SPUtils.getInstance();
            sp.putString("location_country", location.getCountry());
            sp.putString("location_province", location.getProvince());
            sp.putString("location_city", location.getCity());
            sp.putString("location_district", location.getDistrict());
            sp.putString("location_street", location.getStreet());
            // Stored as float, which loses precision from the double.
            sp.putFloat("location_latitude", (float) location.getLatitude());
            sp.putFloat("location_longitude", (float) location.getLongitude());
        }
        if (mListener != null) {
            mListener.onReceived(location);
            // Cleared after one call so a later updateLocation() without a listener does not
            // notify it again.
            mListener = null;
        }
    }

    public interface OnLocationReceived {
        void onReceived(BDLocation location);
    }
}
