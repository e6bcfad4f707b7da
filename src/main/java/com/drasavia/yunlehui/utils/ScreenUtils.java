/*
 * Static helpers that convert between dp and pixels using the display density, read the screen
 * size in pixels, hide the soft keyboard for an activity and animate a view's top margin. Each
 * call reads resources from the Context or Activity it is given, and the class keeps no state.
 */
package com.drasavia.yunlehui.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ScreenUtils {

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
     * example, 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0, so the result is 5.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same rounding in reverse: 5 px at density 1.5 is 3.33, plus 0.5 gives 3.83, so the result is
     * 3.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 收起软键盘
     */
    public static void closeEdit(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token is used, so no particular focused view has to be found
        // first.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 把view的上边距从from渐变到to（登录、注册页收起/展开顶部图片）
     */
    public static void performAnimate(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast requires the view's parent to give it MarginLayoutParams, or each
                // update throws ClassCastException. Setting the params again triggers a relayout
                // with the new margin.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                lp.topMargin = (int) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.setDuration(300).start();
    }
}
