/*
 * A Spinner that, once a click listener is set, takes over all touch handling and reports a tap to
 * that listener instead of opening its dropdown. A tap is a down followed by an up with no
 * movement beyond the system touch slop on either axis. Without a listener, the spinner behaves
 * normally.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Spinner;

/**
 * 点击时先通知监听者的Spinner：设置了 OnClickMyListener 后，点击交给监听者（由它决定何时 performClick 弹出下拉框）
 */
public class ClickControlledSpinner extends Spinner {

    public interface OnClickMyListener {
        void onClick();
    }

    private OnClickMyListener mOnClickMyListener;
    private float mDownX, mDownY;
    private boolean mMoved;

    public ClickControlledSpinner(Context context) {
        super(context);
    }

    public ClickControlledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickMyListener(OnClickMyListener listener) {
        mOnClickMyListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnClickMyListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Reset for each gesture, so a drag in an earlier gesture does not block this tap.
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The slop is scaled to the screen density, so the threshold is in pixels.
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once the finger moves past the slop, the gesture stays a drag even if the finger
                // comes back.
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    mOnClickMyListener.onClick();
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here and stops the superclass
        // from opening the dropdown itself.
        return true;
    }
}
