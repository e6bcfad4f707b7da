/*
 * Shows an empty-state placeholder made of an image over a message, inflated from a fixed layout
 * into this LinearLayout. The attribute-taking constructors read emptyText and emptyImage before
 * inflating, so the layout starts with those values. The setters replace the message or image
 * afterwards.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;

public class EmptyPage extends LinearLayout {

    private ImageView ivEmpty;
    private TextView tvEmpty;

    private String text;
    private int imgRes;

    /**
     * No attributes are read here, so imgRes stays 0 and the layout's own image is kept. The text
     * is null, which TextView shows as empty.
     */
    public EmptyPage(Context context) {
        super(context);
        initView();
    }

    public EmptyPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVariable(attrs);
        initView();
    }

    public EmptyPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable(attrs);
        initView();
    }

    /**
     * Runs before initView because initView applies text and imgRes. A missing emptyImage falls
     * back to ic_empty_default, so imgRes is non-zero whenever attributes were parsed.
     */
    private void initVariable(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.EmptyPage);
        text = ta.getString(R.styleable.EmptyPage_emptyText);
        imgRes = ta.getResourceId(R.styleable.EmptyPage_emptyImage, R.drawable.ic_empty_default);
        ta.recycle();
    }

    private void initView() {
        // Passing this as the root attaches the inflated layout and returns this, so the lookups
        // below search the placeholder's own children.
        View view = inflate(getContext(), R.layout.view_empty_list_default, this);
        ivEmpty = (ImageView) view.findViewById(R.id.iv_empty_list);
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty_list);
        // Skipping 0 keeps whatever image the layout already declares when no resource was chosen.
        if (imgRes != 0) {
            ivEmpty.setImageResource(imgRes);
        }
        tvEmpty.setText(text);
    }

    /**
     * 更改页面提示文字
     *
     * @param emptyText The text you want empty page to show .
     */
    public void setText(String emptyText) {
        tvEmpty.setText(emptyText);
    }

    /**
     * 更改页面提示文字
     *
     * @param msgRes The text resource you want empty page to show .
     */
    public void setText(@StringRes int msgRes) {
        // Resolves a string resource, unlike the String overload, which shows the given text as
        // is.
        tvEmpty.setText(msgRes);
    }

    /**
     * Replaces the image at any time, including the one set from XML.
     */
    public void setImage(@DrawableRes int imgRes) {
        ivEmpty.setImageResource(imgRes);
    }
}
