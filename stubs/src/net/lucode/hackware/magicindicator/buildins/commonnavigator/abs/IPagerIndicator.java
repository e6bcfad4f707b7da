// Stand-in for MagicIndicator (not served here): ...commonnavigator.abs.IPagerIndicator, the mark under
// the titles; it gets the titles' bounds and the pager's scrolling.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPositionDataProvide(List<Rect> titleBounds);
}
