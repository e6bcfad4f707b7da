/*
 * Shows a neighbor list screen. onCreate inflates the layout, finds the list, the pull-to-refresh
 * wrapper and the back area, registers this class as their listener, and fills the list from a
 * fixed three-item list through AdapterNeighborsList. Tapping the back area closes the screen.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterNeighborsList;

import java.util.ArrayList;
import java.util.List;

public class ActivityNeighbor extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private ListView lvNeighbor;
    private AdapterNeighborsList adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout layBack;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the screen from a non-Activity context, such as the
     * application context.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityNeighbor.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initListener and bindData, because they use the views it finds;
        // in any other order they would throw NullPointerException.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {

    }

    private void initView() {
        setContentView(R.layout.activity_neighbor);
        lvNeighbor = (ListView) findViewById(R.id.lv_neighbor_content);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swip_neighbor);
        // Sets the four colors the refresh spinner cycles through while a refresh is shown.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        layBack = (LinearLayout) findViewById(R.id.lay_neighbor_back);

    }

    private void initListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        // Three fixed sample strings are shown, and the adapter receives this list directly.
        List<String> datas = new ArrayList<>();
        datas.add("西瓜");
        datas.add("大西瓜");
        datas.add("西瓜股");
        adapter = new AdapterNeighborsList(this, datas);
        lvNeighbor.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View view) {
        // Only the back area is registered with this click listener, so other ids fall through and
        // are ignored.
        switch (view.getId()) {
            case R.id.lay_neighbor_back:
                finish();
                break;
        }
    }
}
