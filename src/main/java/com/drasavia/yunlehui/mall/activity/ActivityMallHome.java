/*
 * Hosts a four-tab store screen in which a bottom bar of tab views switches one content container
 * between four fragments. Each fragment is created the first time its tab is chosen, unless the
 * FragmentManager already holds one under the tag "tab0" to "tab3". The ItemStore from the
 * launching intent is passed to the fragments and supplies the store id for the cart request.
 * onResume re-applies the current tab and, unless the cart tab is showing, fetches the store's
 * cart from the server to refresh the count badge on the cart tab. The Volley queue is created in
 * initVariable, returned by getRequestQueue and stopped in onDestroy.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemStore;
import com.drasavia.yunlehui.mall.fragment.FragmentMallCart;
import com.drasavia.yunlehui.mall.fragment.FragmentMallHomeCategory;
import com.drasavia.yunlehui.mall.fragment.FragmentMallHomeMain;
import com.drasavia.yunlehui.mall.fragment.FragmentMallHomeUser;
import com.drasavia.yunlehui.tools.VolleyUtils;

import java.util.HashMap;

/**
 * 商店首页
 *
 * @Fragment 首页
 * @Fragment 商店分类
 * @Fragment 购物车
 * @Fragment 个人中心
 */
public class ActivityMallHome extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which redirectToActivity stores the serialized ItemStore that initVariable
     * reads back.
     */
    private static final String INTENT_ITEM = "intent_item";

    // 变量
    private int mCurrentIndex;
    private FragmentManager mFragmentManager;
    /**
     * Slots indexed like layTabs (0 main, 1 category, 2 cart, 3 user); a null slot means that
     * tab's fragment has not been added yet.
     */
    private Fragment[] mFragments;

    private ItemStore mItemStore;
    private RequestQueue mQueue;

    // View
    // 底部菜单
    private View[] layTabs;
    /**
     * Badge on the cart tab, hidden when the store's cart count is zero.
     */
    private TextView tvCartNumber;

    public static void redirectToActivity(Context context, ItemStore value) {
        Intent intent = new Intent(context, ActivityMallHome.class);
        intent.putExtra(INTENT_ITEM, value);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds an ItemStore holding only id, name and phone, for callers that don't have a full
     * store object.
     */
    public static void redirectToActivity(Context context, int storeId, String storeName, String storePhone) {
        ItemStore mItemStore = new ItemStore();
        mItemStore.id = storeId;
        mItemStore.name = storeName;
        mItemStore.phone = storePhone;
        redirectToActivity(context, mItemStore);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_home);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume mCurrentIndex is still 0, so the main tab is created and shown; on
        // later resumes the cart and user tabs also reload their data here.
        refreshFragments(mCurrentIndex);
        // refreshFragments already tells an existing cart fragment to reload, so the badge request
        // is made only while another tab is showing.
        if (mCurrentIndex != 2) {
            getCartDataFromService();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the cache and network dispatchers of the queue created in initVariable.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mFragments = new Fragment[4];
        mFragmentManager = getSupportFragmentManager();
        for (int i = 0; i < mFragments.length; i++) {
            // Fragments added before a configuration change or restore stay in the FragmentManager
            // under their tags; reusing them here keeps refreshFragments from adding a second
            // copy.
            mFragments[i] = mFragmentManager.findFragmentByTag("tab" + i);
        }
        mQueue = Volley.newRequestQueue(ActivityMallHome.this);
        mItemStore = (ItemStore) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        // 底部菜单
        layTabs = new View[4];
        layTabs[0] = findViewById(R.id.lay_mall_home_tab_mall);
        layTabs[1] = findViewById(R.id.lay_mall_home_tab_category);
        layTabs[2] = findViewById(R.id.lay_mall_home_tab_cart);
        layTabs[3] = findViewById(R.id.lay_mall_home_tab_user);
        tvCartNumber = (TextView) findViewById(R.id.tv_mall_home_tab_cart_number_label);
    }

    private void initListener() {
        layTabs[0].setOnClickListener(this);
        layTabs[1].setOnClickListener(this);
        layTabs[2].setOnClickListener(this);
        layTabs[3].setOnClickListener(this);
    }

    private void bindData() {
    }

    /**
     * Posts the base params plus storeId; when the response's cn is 0, ItemCart.parserList stores
     * the list for this store id and refreshCartCount reads the count back for the badge. Parse
     * exceptions are only printed and errors are ignored, so the badge then keeps its last value.
     */
    private void getCartDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("storeId", String.valueOf(mItemStore.id));

        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/cart/getStoreCartList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                    if (baseResponse.cn == 0) {
                        ItemCart.parserList(baseResponse.data, mItemStore.id);
                        refreshCartCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Records the tab, adds its fragment on first use with a tag matching the lookup in
     * initVariable, or asks an existing cart or user fragment to reload, then updates tab
     * selection and fragment visibility. commitAllowingStateLoss lets these commits run even after
     * the activity's state has been saved.
     */
    private void refreshFragments(int currentIndex) {
        this.mCurrentIndex = currentIndex;
        switch (mCurrentIndex) {
            case 0:
                // Re-selecting tab 0 or 1 only shows the existing fragment; only tabs 2 and 3
                // reload.
                if (mFragments[0] == null) {
                    mFragments[0] = FragmentMallHomeMain.getFragment(mItemStore);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[0], "tab0").commitAllowingStateLoss();
                }
                changeEffect(mCurrentIndex);
                break;
            case 1:
                if (mFragments[1] == null) {
                    mFragments[1] = FragmentMallHomeCategory.getFragment(mItemStore.id);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[1], "tab1").commitAllowingStateLoss();
                }
                changeEffect(mCurrentIndex);
                break;
            case 2:
                if (mFragments[2] == null) {
                    mFragments[2] = FragmentMallCart.getFragment(mItemStore.id);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[2], "tab2").commitAllowingStateLoss();
                } else {
                    ((FragmentMallCart) mFragments[2]).getDataFromService();
                }
                changeEffect(mCurrentIndex);
                break;
            case 3:
                if (mFragments[3] == null) {
                    mFragments[3] = FragmentMallHomeUser.getFragment(mItemStore);
                    mFragmentManager.beginTransaction().add(R.id.lay_mall_home_content, mFragments[3], "tab3").commitAllowingStateLoss();
                } else {
                    ((FragmentMallHomeUser) mFragments[3]).getDataFromService();
                }
                changeEffect(mCurrentIndex);
                break;
        }
        showFragment();
    }

    /**
     * Hides each added fragment that is visible, then shows the one at mCurrentIndex, each change
     * in its own transaction; the slot being shown is non-null because refreshFragments fills it
     * first.
     */
    private void showFragment() {
        for (Fragment fragment : mFragments) {
            if (fragment != null && !fragment.isHidden()) {
                mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }
        mFragmentManager.beginTransaction().show(mFragments[mCurrentIndex]).commitAllowingStateLoss();
    }

    /**
     * Marks only the tab at selectIndex as selected; e.g. selectIndex 2 selects the cart tab and
     * clears the other three.
     */
    private void changeEffect(int selectIndex) {
        for (int i = 0; i < layTabs.length; i++) {
            if (i == selectIndex) {
                layTabs[i].setSelected(true);
            } else {
                layTabs[i].setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layTabs[0]) {
            refreshFragments(0);
        } else if (v == layTabs[1]) {
            refreshFragments(1);
        } else if (v == layTabs[2]) {
            refreshFragments(2);
        } else if (v == layTabs[3]) {
            refreshFragments(3);
        }
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Reads the count ItemCart holds for this store after parserList; a count of 3 shows the badge
     * with text "3", a count of 0 hides it.
     */
    public void refreshCartCount() {
        int cartGoodsCount = ItemCart.getCartGoodsCount(mItemStore.id);
        if (cartGoodsCount == 0) {
            tvCartNumber.setVisibility(View.GONE);
        } else {
            tvCartNumber.setVisibility(View.VISIBLE);
            tvCartNumber.setText(String.valueOf(cartGoodsCount));
        }
    }
}
