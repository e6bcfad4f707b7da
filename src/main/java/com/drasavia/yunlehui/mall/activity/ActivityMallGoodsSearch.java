/*
 * Search screen for one store's goods, hosting a FragmentMallGoodsList in R.id.fl_goods_search and
 * forwarding each non-empty edit of the search box to its startGoodsSearch. The store id comes
 * from the intent and defaults to 0 when absent. The fragment is created in bindData after the
 * listeners are attached. The cancel button clears the text, which calls afterTextChanged with an
 * empty string, so no search runs.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsList;

public class ActivityMallGoodsSearch extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String INTENT_STORE_ID = "storeId";

    private int mStoreId;
    private FragmentManager mFragmentManager;

    private View backView;
    private EditText etGoodsSearch;
    private View goodsSearchCancelView;

    private FragmentMallGoodsList fragmentMallGoodsList;

    public static void redirectToActivity(Context context, int storeId) {
        Intent intent = new Intent(context, ActivityMallGoodsSearch.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_STORE_ID, storeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_search);

        initVariable();
        initView();
        initListener();
        bindData();

    }

    private void initVariable(){
        // Read before bindData, which passes it to FragmentMallGoodsList.getFragment.
        mStoreId = getIntent().getIntExtra(INTENT_STORE_ID, 0);

        mFragmentManager = getSupportFragmentManager();
    }

    private void initView(){
        backView = findViewById(R.id.ly_title_back);
        etGoodsSearch = (EditText) findViewById(R.id.et_goods_search);
        goodsSearchCancelView = findViewById(R.id.ly_goods_search_cancel);
    }

    private void initListener(){
        backView.setOnClickListener(this);
        etGoodsSearch.addTextChangedListener(this);
        goodsSearchCancelView.setOnClickListener(this);
    }

    private void bindData(){
        // A fragment already in the container, as after the activity is recreated, is reused
        // instead of adding a second one.
        fragmentMallGoodsList = (FragmentMallGoodsList) mFragmentManager.findFragmentById(R.id.fl_goods_search);
        if (fragmentMallGoodsList == null) {
            fragmentMallGoodsList = FragmentMallGoodsList.getFragment(mStoreId);
            // commitAllowingStateLoss lets the add go through even if state has already been
            // saved.
            mFragmentManager.beginTransaction().add(R.id.fl_goods_search, fragmentMallGoodsList).commitAllowingStateLoss();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each keystroke that leaves text starts a search with the full contents; clearing the box
        // leaves the current results as they are.
        String content = etGoodsSearch.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            fragmentMallGoodsList.startGoodsSearch(content);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == backView){
            finish();
        } else if(v == goodsSearchCancelView){
            etGoodsSearch.setText("");
        }
    }
}
