/*
 * Health home screen with two tabs, health for family members and exercise for the band. It owns a
 * Volley request queue for its fragments. Each tab's fragment is created on first selection, added
 * with the tag "tab0" or "tab1", and then shown or hidden, not replaced, so it keeps its state.
 * After recreation the tagged fragments are found again before the first tab is selected. Tab text
 * colours follow the current tab and a health flag that callers can change.
 */
package com.drasavia.yunlehui.health.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeExercise;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeHealth;

/**
 * 健康首页
 *
 * @Fragment 健康（家庭成员）
 * @Fragment 运动（手环）
 */
public class ActivityHealthHome extends BaseActivity implements View.OnClickListener {

    private RequestQueue mQueue;
    private FragmentManager mFragmentManager;
    /**
     * Slot i holds the fragment tagged "tab" + i, or null until that tab is first opened.
     */
    private Fragment[] mFragments;
    private int mCurrentIndex;
    /**
     * Picks green (true) or orange (false) for the health tab text while that tab is selected.
     */
    private boolean mIsHealthy = true;

    private TextView[] tvTabs;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityHealthHome.class);
        // NEW_TASK allows starting this screen from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_home);
        mQueue = Volley.newRequestQueue(this);
        mFragmentManager = getSupportFragmentManager();
        mFragments = new Fragment[2];
        tvTabs = new TextView[2];
        tvTabs[0] = (TextView) findViewById(R.id.tv_health_home_tab_health);
        tvTabs[1] = (TextView) findViewById(R.id.tv_health_home_tab_exercise);
        tvTabs[0].setOnClickListener(this);
        tvTabs[1].setOnClickListener(this);
        // Restored fragments must be put back into the slots so switchTab hides them instead of
        // adding duplicates.
        if (savedInstanceState != null) {
            for (int i = 0; i < mFragments.length; i++) {
                mFragments[i] = mFragmentManager.findFragmentByTag("tab" + i);
            }
        }
        // Every creation, including after a restore, opens on the health tab.
        switchTab(0);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    private void switchTab(int index) {
        mCurrentIndex = index;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Each fragment is created lazily and added only once, under the same tag used for
        // restoring.
        if (mFragments[index] == null) {
            mFragments[index] = index == 0 ? FragmentHealthHomeHealth.getFragment() : FragmentHealthHomeExercise.getFragment();
            transaction.add(R.id.lay_health_home_content, mFragments[index], "tab" + index);
        }
        // Only fragments already created are shown or hidden, so an unopened tab costs nothing.
        for (int i = 0; i < mFragments.length; i++) {
            if (mFragments[i] != null) {
                if (i == index) {
                    transaction.show(mFragments[i]);
                } else {
                    transaction.hide(mFragments[i]);
                }
            }
        }
        // Allows the switch even after state has been saved; a change made then may be lost on
        // restore.
        transaction.commitAllowingStateLoss();
        refreshTabs();
    }

    /**
     * 健康Tab的颜色随当前成员的健康状态变化（健康：绿；亚健康：橙）
     */
    public void changeHealthTabColor(boolean isHealthy) {
        mIsHealthy = isHealthy;
        refreshTabs();
    }

    private void refreshTabs() {
        int normal = ContextCompat.getColor(this, R.color.txt_tab_normal);
        int health = ContextCompat.getColor(this, mIsHealthy ? R.color.health_base_green : R.color.health_base_orange);
        // The health tab uses the health colour only while selected; unselected tabs use the
        // normal colour.
        tvTabs[0].setTextColor(mCurrentIndex == 0 ? health : normal);
        tvTabs[1].setTextColor(mCurrentIndex == 1 ? ContextCompat.getColor(this, R.color.base_blue) : normal);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the two tab views; any other view is ignored.
        if (v == tvTabs[0]) {
            switchTab(0);
        } else if (v == tvTabs[1]) {
            switchTab(1);
        }
    }
}
