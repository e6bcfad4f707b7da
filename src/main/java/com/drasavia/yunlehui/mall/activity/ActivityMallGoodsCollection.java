/*
 * Shows the collected goods by placing the goods list fragment into a container under a title bar
 * whose back button closes the screen.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsList;

/**
 * 我收藏的商品
 */
public class ActivityMallGoodsCollection extends BaseActivity implements View.OnClickListener {

    private View layBack;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMallGoodsCollection.class);
        // NEW_TASK is required when the given Context is not an Activity, such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_collection);

        layBack = findViewById(R.id.lay_title_back);
        layBack.setOnClickListener(this);

        // After recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a second copy stacked in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_mall_goods_collection, FragmentMallGoodsList.getFragment()).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

}
