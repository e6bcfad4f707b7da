/*
 * Holds one swipe-menu button's background and icon as resource ids plus its width, turning the
 * ids into drawables only when asked.
 */
package com.drasavia.yunlehui.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * 滑动菜单里的一个按钮：背景、图标、宽度
 */
public class SwipeMenuItem {
    private final Context mContext;
    /**
     * Resource id; 0 means unset, and the getter then returns null, so the button gets no
     * background.
     */
    private int mBackground;
    private int mIcon;
    /**
     * Width in pixels, used as the button's layout width and added to the row's menu width.
     */
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(int resId) {
        mBackground = resId;
    }

    public Drawable getBackground() {
        return mBackground == 0 ? null : ContextCompat.getDrawable(mContext, mBackground);
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    public Drawable getIcon() {
        return mIcon == 0 ? null : ContextCompat.getDrawable(mContext, mIcon);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }
}
