/*
 * Shows the goods list for one category of one store, under a title passed in by the caller.
 * Title, store id and category id come from intent extras, with both ids defaulting to 0. The
 * fragment is added only when none is already in the container, and the back view finishes the
 * activity.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsList;

public class ActivityMallCategory extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys used by redirectToActivity and read back in initVariable.
     */
    private static final String INTENT_TITLE = "pageTitle";
    private static final String INTENT_STORE_ID = "storeId";
    private static final String INTENT_CATEGORY_ID = "categoryId";

    private View backView;
    private TextView tvTitle;

    private FragmentManager mManager;

    private String mTitle;
    private int mCategoryId, mStoreId;

    public static void redirectToActivity(Context form, String pageTitle, int storeId, int categoryId) {
        Intent intent = new Intent(form, ActivityMallCategory.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TITLE, pageTitle);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_CATEGORY_ID, categoryId);
        form.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_mall_category);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mManager = getSupportFragmentManager();

        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);
        mCategoryId = getIntent().getIntExtra(INTENT_CATEGORY_ID, 0);
    }

    private void initView() {
        backView = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
    }


    private void initListener() {
        backView.setOnClickListener(this);
    }


    private void bindData() {
        tvTitle.setText(mTitle);
        // Skips adding when the fragment was already restored after recreation, which would
        // otherwise leave two goods lists in the container.
        if (mManager.findFragmentById(R.id.fl_mall_category) == null) {
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            mManager.beginTransaction().add(R.id.fl_mall_category, FragmentMallGoodsList.getFragment(mStoreId, mCategoryId)).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        }
    }

}
