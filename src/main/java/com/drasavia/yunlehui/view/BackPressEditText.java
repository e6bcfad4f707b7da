/*
 * Lets the owner react to the back key while this text field has focus. The check runs in
 * dispatchKeyEventPreIme, so it fires before an open soft keyboard takes the key. It does not
 * consume the event.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 按返回按键可进行事件处理
 */
public class BackPressEditText extends EditText {
    private IBackPressListener mBackPressListener;

    public BackPressEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressEditText(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // No action check is made, so the listener runs for both the key-down and key-up events of
        // one press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mBackPressListener != null) {
            mBackPressListener.onBackPress();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public IBackPressListener getListener() {
        return mBackPressListener;
    }

    public void setListener(IBackPressListener listener) {
        this.mBackPressListener = listener;
    }

    public interface IBackPressListener {
        void onBackPress();
    }
}
