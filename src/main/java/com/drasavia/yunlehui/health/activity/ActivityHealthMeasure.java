/*
 * Hosts the health measurement pager for one person. The launcher packs the person item into the
 * intent, and onCreate reads it back and sets up a Volley queue, the back button and the pager.
 * The getters hand the person and the queue to any code holding this activity, switchPage moves
 * the pager directly, and onDestroy stops the queue.
 */
package com.drasavia.yunlehui.health.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.health.adapter.AdapterHealthMeasurePager;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;

/**
 * 体征测量：血压（第0页）、血糖（第1页）
 */
public class ActivityHealthMeasure extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";

    private RequestQueue mQueue;
    private ItemHealthPerson mItem;
    private View layBack;
    private ViewPager vpMeasure;

    /**
     * The item travels as a Serializable extra, so onCreate must read it with getSerializableExtra
     * under the same key.
     */
    public static void redirectToActivity(Activity activity, ItemHealthPerson item) {
        Intent intent = new Intent(activity, ActivityHealthMeasure.class);
        intent.putExtra(INTENT_ITEM, item);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_measure);
        mQueue = Volley.newRequestQueue(this);
        mItem = (ItemHealthPerson) getIntent().getSerializableExtra(INTENT_ITEM);
        layBack = findViewById(R.id.lay_title_back);
        layBack.setOnClickListener(this);
        vpMeasure = (ViewPager) findViewById(R.id.vp_health_measure);
        vpMeasure.setAdapter(new AdapterHealthMeasurePager(getSupportFragmentManager()));
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still waiting are not delivered to
        // a destroyed screen; the null check guards the case where the queue was never created.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    public ItemHealthPerson getPersonItem() {
        return mItem;
    }

    /**
     * The index goes straight to the ViewPager, which clamps values below 0 or past the last page
     * to the nearest valid page.
     */
    public void switchPage(int index) {
        vpMeasure.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }
}
