/*
 * Builds a wrapping row of tappable tags from a list of strings and reads back the ones that are
 * checked. In radio mode a tap unchecks every other tag; in check mode tags toggle independently.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.drasavia.yunlehui.view.flowlayout.TagLayout;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单选择的view -- 仅用于选择的向左排版流式布局(标签可单选、多选)
 */
public class OrderSelectLayout extends FlowLayout {
    private Type mType = Type.RadioButton;

    public enum Type {
        RadioButton, CheckButton
    }

    public OrderSelectLayout(Context context) {
        super(context);
    }

    public OrderSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderSelectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 标签绑定数据&显示
     *
     * @param options 标签数据集合
     */
    public void setItemsToView(List<String> options, Type type) {
        // The mode is stored before the rebuild; the shared click listener reads it on every tap.
        mType = type;
        // Old tags are dropped, so any earlier checked state is lost.
        removeAllViews();
        View.OnClickListener onTagClickListener = new OnTagClickListener();
        for (int i = 0; i < options.size(); i++) {
            TagLayout tag = new TagLayout(getContext());
            this.addView(tag);
            tag.initTag(TagLayout.Type.OrderOption, options.get(i));
            tag.setOnClickListener(onTagClickListener);
        }
    }

    public List<String> getCheckedOptions() {
        List<String> options = new ArrayList<>();
        // Each child is cast to TagLayout, so only tags added by setItemsToView may be children.
        // Texts come back in display order.
        for (int i = 0; i < getChildCount(); i++) {
            TagLayout child = (TagLayout) getChildAt(i);
            if (child.isChecked()) {
                options.add(child.getText().toString());
            }
        }
        return options;
    }

    class OnTagClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            final TagLayout tag = (TagLayout) v;
            if (mType == Type.RadioButton) {
                for (int i = 0; i < getChildCount(); i++) {
                    TagLayout child = (TagLayout) getChildAt(i);
                    if (child.isChecked() && child != tag) {
                        child.setChecked(false);
                    }
                }
            }
            // The tapped tag is toggled, not forced on. With B checked in radio mode, tapping C
            // unchecks B and checks C. Tapping C again leaves nothing checked.
            tag.setChecked(!tag.isChecked());
        }
    }
}
