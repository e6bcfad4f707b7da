/*
 * Supplies the two measurement pages: blood pressure at position 0 and blood sugar at every other
 * position.
 */
package com.drasavia.yunlehui.health.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.health.fragment.FragmentHealthMeasureBloodPressure;
import com.drasavia.yunlehui.health.fragment.FragmentHealthMeasureBloodSugar;

/**
 * Adapter: 体征数据采集界面
 */
public class AdapterHealthMeasurePager extends FragmentPagerAdapter {

    public AdapterHealthMeasurePager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new FragmentHealthMeasureBloodPressure() : new FragmentHealthMeasureBloodSugar();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
