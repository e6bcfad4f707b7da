/*
 * Shows the user's own step-count trend chart in a single fragment. The chart is added once on
 * first creation, and the back button finishes the screen.
 */
package com.drasavia.yunlehui.health.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.health.fragment.FragmentHealthDataChart;

/**
 * 我的计步数据：趋势图
 */
public class ActivityHealthDataSteps extends BaseActivity implements View.OnClickListener {

    public static void redirectToActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityHealthDataSteps.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_data_steps);
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        if (savedInstanceState == null) {
            // A null person makes the chart show the current user's own steps.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lay_health_data_chart, FragmentHealthDataChart.getFragment(FragmentHealthDataChart.TYPE_BLOOD_STEPS, null))
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
