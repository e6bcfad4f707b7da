/*
 * Supplies the two pages of the exercise screen: steps at position 0 and heart rate at every other
 * position.
 */
package com.drasavia.yunlehui.health.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeExerciseList;

/**
 * Adapter: [健康首页]-计步/心率界面
 */
public class AdapterHealthHomeExercisePager extends FragmentPagerAdapter {
    /**
     * Built once in the constructor, so every getItem call for a position returns the same
     * instance.
     */
    private FragmentHealthHomeExerciseList mFragmentSteps, mFragmentHR;

    public AdapterHealthHomeExercisePager(FragmentManager fm) {
        super(fm);
        mFragmentSteps = FragmentHealthHomeExerciseList.getFragment(FragmentHealthHomeExerciseList.Type.Steps);
        mFragmentHR = FragmentHealthHomeExerciseList.getFragment(FragmentHealthHomeExerciseList.Type.HeartRate);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? mFragmentSteps : mFragmentHR;
    }

    @Override
    public int getCount() {
        // Fixed at two. Any position other than 0 maps to the heart-rate page.
        return 2;
    }
}
