// Stand-in for MagicIndicator (not served here): net.lucode.hackware.magicindicator.ViewPagerHelper,
// binds a ViewPager's page changes to a MagicIndicator.
package net.lucode.hackware.magicindicator;

import android.support.v4.view.ViewPager;

public class ViewPagerHelper {

    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }
        });
        // Unlike the library's bind, which only adds the listener, this stub also selects the
        // pager's current page at once.
        magicIndicator.onPageSelected(viewPager.getCurrentItem());
    }
}
