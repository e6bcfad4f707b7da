/*
 * Ordered list of menu buttons; getMenuItems returns the live list, so items added later still
 * appear.
 */
package com.drasavia.yunlehui.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表项左滑后露出的菜单
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
