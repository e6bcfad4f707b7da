/*
 * Keeps a list of live Activities in the order they were created, with the last one treated as the
 * current page. BaseActivity adds each Activity in `onCreate` and removes it in `onDestroy`. The
 * finish methods walk a snapshot of the list to close pages.
 */
package com.drasavia.yunlehui;

import android.app.Activity;

import com.drasavia.yunlehui.view.HomeTabView;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的Activity栈：最后加入的是当前页面
 */
public class ActivitiesContainer {

    private static ActivitiesContainer sInstance;

    private final List<Activity> mActivityStack = new ArrayList<>();

    /**
     * Lazily created on first call.
     */
    public static ActivitiesContainer getInstance() {
        if (sInstance == null) {
            sInstance = new ActivitiesContainer();
        }
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityStack.remove(activity);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Activity> getActivityStack() {
        return mActivityStack;
    }

    /**
     * 当前页面
     */
    public Activity getCurrentActivity() {
        return mActivityStack.isEmpty() ? null : mActivityStack.get(mActivityStack.size() - 1);
    }

    /**
     * 当前页面的上一个页面
     */
    public Activity getLastActivity() {
        // With the stack [A, B, C], the size is 3, so this returns index 1, which is B.
        return mActivityStack.size() < 2 ? null : mActivityStack.get(mActivityStack.size() - 2);
    }

    /**
     * 关闭首页以外的页面，首页切换到指定的tab（首页是响应底部tab点击的页面）
     */
    public void finishAllActivitiesUntilHomePage(int tab) {
        // Iterates a copy, because finishing leads to `removeActivity` on the live list. Every
        // Activity that listens for tab clicks is switched to the tab instead of being finished.
        // For example, [Home, List, Detail] leaves Home showing the tab and finishes List and
        // Detail.
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            if (activity instanceof HomeTabView.OnTabClickListener) {
                ((HomeTabView.OnTabClickListener) activity).onTabClick(tab);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * 关闭所有页面，只留下刚打开的登录页（它还没有加入栈中）
     */
    public void finishAllActivitiesUntilLoginPage() {
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            activity.finish();
        }
    }
}
