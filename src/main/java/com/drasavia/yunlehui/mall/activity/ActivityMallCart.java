/*
 * Shows the shopping cart for one store by hosting the cart fragment built from the storeId extra,
 * which defaults to 0. The activity only places the fragment and adds no behaviour of its own.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.fragment.FragmentMallCart;

/**
 * 购物车页面
 */
public class ActivityMallCart extends BaseActivity {

    private static final String INTENT_STORE_ID = "intent_store_id";

    private int mStoreId;

    public static void redirectToActivity(Context form, int storeId) {
        Intent intent = new Intent(form, ActivityMallCart.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        form.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_mall_cart);

        initVariable();
        bindData();
    }

    private void initVariable() {
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
    }

    private void bindData() {
        // After recreation the fragment manager restores the fragment itself, so adding another
        // would stack a duplicate cart.
        if (getSupportFragmentManager().findFragmentById(R.id.lay_mall_cart_main) != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.lay_mall_cart_main, FragmentMallCart.getFragment(mStoreId)).commitAllowingStateLoss();
    }

}
