package com.drasavia.yunlehui.health.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.fragment.FragmentHealthDataBloodSugarList;
import com.drasavia.yunlehui.health.fragment.FragmentHealthDataChart;

/**
 * 血糖数据：趋势图与测量记录
 */
public class ActivityHealthDataBloodSugar extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";

    private RequestQueue mQueue;

    public static void redirectToActivity(Activity activity, ItemHealthPerson item) {
        Intent intent = new Intent(activity, ActivityHealthDataBloodSugar.class);
        intent.putExtra(INTENT_ITEM, item);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_data_blood_sugar);
        mQueue = Volley.newRequestQueue(this);
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        if (savedInstanceState == null) {
            ItemHealthPerson item = (ItemHealthPerson) getIntent().getSerializableExtra(INTENT_ITEM);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lay_health_data_chart, FragmentHealthDataChart.getFragment(FragmentHealthDataChart.TYPE_BLOOD_SUGAR, item))
                    .add(R.id.lay_health_data_list, FragmentHealthDataBloodSugarList.getFragment(item))
                    .commit();
        }
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
