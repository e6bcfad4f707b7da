/*
 * A PagerAdapter that reports LOOP_TIMES copies of a subclass's real pages and maps each position
 * back to a real index by modulo, so a pager starting in the middle can be swiped far in both
 * directions. Whenever a data change is notified, it moves its AutoViewPager back to the middle
 * start page.
 */
package com.drasavia.yunlehui.widget.autoviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;

/**
 * 循环轮播的适配器：页数是真实页数的很多倍，从中间开始，左右都能一直滑
 */
public abstract class LoopPagerAdapter extends PagerAdapter {
    /** 真实页数的倍数 */
    private static final int LOOP_TIMES = 200;

    private final AutoViewPager mViewPager;

    public LoopPagerAdapter(AutoViewPager viewPager) {
        mViewPager = viewPager;
    }

    /** 真实页数 */
    public abstract int getRealCount();

    /** 第 position 张真实页面 */
    public abstract View getView(ViewGroup container, int position);

    /** 开始时所在的页：中间的第0张 */
    public int getStartItem() {
        // Example: 3 real pages give 3 * 100 = 300, which maps to real page 0. With one page or
        // none the adapter does not loop and starts at 0.
        return getRealCount() > 1 ? getRealCount() * (LOOP_TIMES / 2) : 0;
    }

    @Override
    public int getCount() {
        // With 0 or 1 real pages the count equals the real count, so a single page is not
        // repeated.
        return getRealCount() > 1 ? getRealCount() * LOOP_TIMES : getRealCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // ViewPager asks only for positions below getCount, so the real count is at least 1 here
        // and the modulo is defined.
        View view = getView(container, position % getRealCount());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on each data change,
        // so the pages show the current data.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        // super notifies the registered observers, including AutoViewPager's, before the pager is
        // moved to the new start page.
        super.notifyDataSetChanged();
        // 页数变了，回到中间的第0张
        mViewPager.setCurrentItem(getStartItem(), false);
    }
}
