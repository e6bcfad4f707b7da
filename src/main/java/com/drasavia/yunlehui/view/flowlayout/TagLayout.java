/*
 * A TextView used as a checkable tag inside FlowLayout, styled by initTag as either a small nearby
 * tag or a larger order option. initTag stores the view's FlowLayout.LayoutParams and sets
 * padding, margins, text size and colours. The two-argument setBackground and setTextColor record
 * a normal and a checked value and apply the normal one. setChecked then swaps between those
 * recorded pairs and remembers the state for isChecked.
 */
package com.drasavia.yunlehui.view.flowlayout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

public class TagLayout extends TextView {
    private FlowLayout.LayoutParams mLayoutParams;
    private int mNormalTextColor;
    private int mCheckedTextColor;
    private int mNormalBgRes;
    private int mCheckedBgRes;
    private boolean mIsChecked;

    public enum Type {
        NearbyTag,
        OrderOption;
    }

    public TagLayout(Context context) {
        super(context);
    }

    public void initTag(Type type, String text) {
        // getLayoutParams must already return FlowLayout.LayoutParams here, so the tag has to be
        // given them before initTag; otherwise the cast fails, or a null leaves mLayoutParams null
        // and initMargin throws.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(text);
        switch (type) {
            case NearbyTag:
                initPadding(ScreenUtils.dip2px(getContext(), 3), 0, ScreenUtils.dip2px(getContext(), 3), 0);
                initMargin(ScreenUtils.dip2px(getContext(), 5), 0, 0, 0);
                // Both states share one drawable and one colour here, so setChecked makes no
                // visible change on a nearby tag.
                setBackground(R.drawable.shape_tag_nearby, R.drawable.shape_tag_nearby);
                setTextColor(Color.parseColor("#ff5235"), Color.parseColor("#ff5235"));
                setGravity(Gravity.CENTER);
                setTextSize(10);
                // Height and width are written into the stored params object in place; no
                // setLayoutParams call follows.
                mLayoutParams.height = ScreenUtils.dip2px(getContext(), 14);
                mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case OrderOption:
                initPadding(ScreenUtils.dip2px(getContext(), 9), 0, ScreenUtils.dip2px(getContext(), 9), 0);
                initMargin(ScreenUtils.dip2px(getContext(), 10), ScreenUtils.dip2px(getContext(), 10), 0, 0);
                setBackground(R.drawable.shape_tag_order_option_normal, R.drawable.shape_tag_order_option_checked);
                setTextColor(Color.parseColor("#808080"), Color.parseColor("#288eff"));
                setGravity(Gravity.CENTER);
                setTextSize(13);
                mLayoutParams.height = ScreenUtils.dip2px(getContext(), 30);
                mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            default:
                break;
        }

    }

    public void initPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }

    /**
     * Overloads the platform setBackground with two drawable resource ids; the normal one is shown
     * at once, whatever mIsChecked holds.
     */
    public void setBackground(int normal, int checked) {
        mNormalBgRes = normal;
        mCheckedBgRes = checked;
        setBackgroundResource(mNormalBgRes);
    }

    public void setTextColor(int normal, int checked) {
        mNormalTextColor = normal;
        mCheckedTextColor = checked;
        setTextColor(mNormalTextColor);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Colour and background are reapplied even when the state is unchanged, so calling this also
     * refreshes the look after the recorded pairs change.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            setTextColor(mCheckedTextColor);
            setBackgroundResource(mCheckedBgRes);
        } else {
            setTextColor(mNormalTextColor);
            setBackgroundResource(mNormalBgRes);
        }
        mIsChecked = checked;
    }
}
