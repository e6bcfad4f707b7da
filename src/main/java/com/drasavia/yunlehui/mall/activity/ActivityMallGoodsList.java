/*
 * Shows one mall category with a tab for each sub category. The category arrives as a Serializable
 * extra together with the starting sub category position, and the title bar shows the category
 * name. A MagicIndicator navigator builds one title tab per entry in categorySubs, and a fragment
 * pager adapter built from the same category supplies the pages. ViewPagerHelper keeps the tabs
 * and the pager in step, and tapping a tab moves the pager.
 */
package com.drasavia.yunlehui.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.adapter.AdapterMallGoodsListFragmentPager;
import com.drasavia.yunlehui.mall.entity.ItemCategory;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 商品列表（按子分类分页）
 */
public class ActivityMallGoodsList extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_ITEM = "intent_item";
    private static final String INTENT_CATEGORY_SUB_POSITION = "intent_category_sub_position";

    private View layBack;
    private TextView tvTitle;
    private MagicIndicator indicator;
    private ViewPager vpGoodsList;

    /**
     * Read once in onCreate and used as non-null, with a non-null categorySubs list; both the
     * navigator and the pager adapter are built from it.
     */
    private ItemCategory mItem;

    public static void redirectToActivity(Context context, ItemCategory item, int categorySubPosition) {
        Intent intent = new Intent(context, ActivityMallGoodsList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CATEGORY_SUB_POSITION, categorySubPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_goods_list);

        mItem = (ItemCategory) getIntent().getSerializableExtra(INTENT_ITEM);

        layBack = findViewById(R.id.lay_title_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        indicator = (MagicIndicator) findViewById(R.id.indicator_mall_goods_list);
        vpGoodsList = (ViewPager) findViewById(R.id.vp_mall_goods_list);

        layBack.setOnClickListener(this);
        tvTitle.setText(mItem.categoryName);

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mItem.categorySubs.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // ColorTransitionPagerTitleView blends between the normal and selected colors as
                // the pager scrolls, rather than switching only at the end of a swipe.
                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(mItem.categorySubs.get(index).categorySubName);
                titleView.setNormalColor(Color.parseColor("#333333"));
                titleView.setSelectedColor(getResources().getColor(R.color.mall_base_red));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pager change reaches the indicator through the ViewPagerHelper
                        // binding, so the tab highlight is not set here.
                        vpGoodsList.setCurrentItem(index);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator lineIndicator = new LinePagerIndicator(context);
                lineIndicator.setColors(getResources().getColor(R.color.mall_base_red));
                return lineIndicator;
            }
        });
        // Setting the navigator builds the tab views from the adapter above.
        indicator.setNavigator(navigator);

        vpGoodsList.setAdapter(new AdapterMallGoodsListFragmentPager(getSupportFragmentManager(), mItem));
        // Binding adds a page change listener that forwards scroll and selection to the indicator,
        // so setting the starting page afterwards moves the tab line as well.
        ViewPagerHelper.bind(indicator, vpGoodsList);
        // Defaults to the first sub category when the extra is missing; for example, a position of
        // 2 opens on the third tab.
        vpGoodsList.setCurrentItem(getIntent().getIntExtra(INTENT_CATEGORY_SUB_POSITION, 0));
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

}
