/*
 * Displays a string with one child per character, each child pairing a normal TextSwitcher with a
 * mirrored one drawn by MirrorTextView. setText rebuilds all children and shows the characters
 * without animation. switchText compares the new string with the shown one from the rightmost
 * character and animates only the positions that differ, adding or removing children at the left.
 * mText holds the shown string and mTextViews follows the child order, so both are updated
 * together.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.drasavia.yunlehui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 带倒影的 TextSwitcher 控件，动画效果完全定制
 */
public class MirrorSwitcherTextView extends LinearLayout {
    private String mText = "";
    /**
     * Same order as this layout's children, leftmost character first; switchText indexes both by
     * the same position.
     */
    private List<View> mTextViews = new ArrayList<>();
    private int mAnimationIn = R.anim.anim_mirror_view_text_in;
    private int mAnimationOut = R.anim.anim_mirror_view_text_out;
    private int mSingleLayoutId = R.layout.view_mirror_text_view;

    public MirrorSwitcherTextView(Context context) {
        super(context);
    }

    public MirrorSwitcherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorSwitcherTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(int textRes) {
        setText(getContext().getString(textRes));
    }

    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            mText = "";
        } else {
            mText = text;
        }
        // 移除所有控件
        mTextViews.clear();
        removeAllViews();
        // 创建所有控件
        for (int i = 0; i < mText.length(); i++) {
            View singleTextView = createSingleMirrorSwitchTextView();
            mTextViews.add(singleTextView);
            addView(singleTextView);
            // setCurrentText changes the shown character without running the in and out
            // animations.
            getNormalTextView(singleTextView).setCurrentText("" + text.charAt(i));
            getMirrorTextView(singleTextView).setCurrentText("" + text.charAt(i));
        }
    }

    private View createSingleMirrorSwitchTextView() {
        // Inflated without a parent, so the root's own layout attributes from the XML are not
        // applied and addView gives it default LinearLayout params.
        View view = inflate(getContext(), mSingleLayoutId, null);
        TextSwitcher tvNormal = getNormalTextView(view);
        TextSwitcher tvMirror = getMirrorTextView(view);
        // 设置创建子控件的工厂
        tvNormal.setFactory(getFactory(getContext(), false));
        tvMirror.setFactory(getFactory(getContext(), true));
        // 设置动画资源
        tvNormal.setInAnimation(getContext(), mAnimationIn);
        tvNormal.setOutAnimation(getContext(), mAnimationOut);
        tvMirror.setInAnimation(getContext(), mAnimationIn);
        tvMirror.setOutAnimation(getContext(), mAnimationOut);
        return view;
    }

    /**
     * 获取主显示TextView
     */
    private TextSwitcher getNormalTextView(View view) {
        return (TextSwitcher) view.findViewById(R.id.tv_mirror_view_normal);
    }

    /**
     * 获取倒影TextView
     */
    private TextSwitcher getMirrorTextView(View view) {
        return (TextSwitcher) view.findViewById(R.id.tv_mirror_view_mirror);
    }

    /**
     * A TextSwitcher builds its internal views from this factory; mirror switchers get
     * MirrorTextView for the gradient text.
     */
    private ViewSwitcher.ViewFactory getFactory(final Context context, final boolean isMirror) {
        return new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv;
                if (!isMirror) {
                    tv = new TextView(context);
                } else {
                    tv = new MirrorTextView(context);
                }
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                tv.setTextSize(45f);
                tv.setTextColor(Color.WHITE);
                tv.setIncludeFontPadding(false);
                return tv;
            }
        };
    }

    /**
     * 设置单个TextView的样式布局
     */
    public void setTextLayout(int layoutId) {
        // Only children created afterwards use this layout, in setText or when switchText adds
        // positions.
        mSingleLayoutId = layoutId;
    }

    /**
     * 设置循环滚动变换的动画效果
     */
    public void setSwitchAnimations(int animationInId, int animationOutId) {
        mAnimationIn = animationInId;
        mAnimationOut = animationOutId;
        // Existing children are updated too, so the next switch already uses the new animations.
        for (View view : mTextViews) {
            getNormalTextView(view).setInAnimation(getContext(), mAnimationIn);
            getNormalTextView(view).setOutAnimation(getContext(), mAnimationOut);
            getMirrorTextView(view).setInAnimation(getContext(), mAnimationIn);
            getMirrorTextView(view).setOutAnimation(getContext(), mAnimationOut);
        }
    }

    public void switchText(String newText) {
        // New children go in at index 0 so the string stays right-aligned; switching 98 to 102
        // adds one view in front, giving three.
        if (newText.length() > mText.length()) {
            for (int i = newText.length() - mText.length() - 1; i >= 0; i--) {
                View addedView = createSingleMirrorSwitchTextView();
                mTextViews.add(0, addedView);
                addView(addedView, 0);
            }
        }
        // 从末位开始对齐逐位比较
        for (int i = 0; i < mTextViews.size(); i++) {
            // i counts from the right: for 98 to 102, i = 0 compares 8 with 2, i = 1 compares 9
            // with 0 and i = 2 compares nothing with 1, so all three animate; equal characters are
            // left untouched.
            View currentView = mTextViews.get(mTextViews.size() - 1 - i);
            if (i < newText.length()) {
                String originalChar = i < mText.length() ? "" + mText.charAt(mText.length() - 1 - i) : "";
                String newChar = "" + newText.charAt(newText.length() - 1 - i);
                if (!newChar.equals(originalChar)) {
                    getNormalTextView(currentView).setText(newChar);
                    getMirrorTextView(currentView).setText(newChar);
                }
            } else {
                // Positions past the new length are blanked; for 102 to 98 the leftmost view gets
                // empty text before it is removed below.
                getNormalTextView(currentView).setText("");
                getMirrorTextView(currentView).setText("");
            }
        }
        // 移除多余的高位控件
        if (newText.length() < mText.length()) {
            // The surplus children are the leftmost ones, removed from the highest of those
            // indices down to 0 so the remaining indices stay valid in both the layout and
            // mTextViews.
            for (int i = mText.length() - newText.length() - 1; i >= 0; i--) {
                removeViewAt(i);
                mTextViews.remove(i);
            }
        }
        mText = newText;
    }

}
