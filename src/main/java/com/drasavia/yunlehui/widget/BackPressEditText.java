/*
 * Calls the set listener's onBackPress whenever a back-key event reaches dispatchKeyEventPreIme,
 * which runs before the input method handles the key. The event then still goes on to normal
 * dispatch.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackPressEditText extends EditText {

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
		// The action is not checked, so this fires for both the down and the up event of one
		// press. The super result is returned unchanged, so this code never consumes the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mBackPressListener != null) {
			mBackPressListener.onBackPress();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	public void setListener(IBackPressListener listener) {
		this.mBackPressListener = listener;
	}

	public IBackPressListener getListener() {
		return mBackPressListener;
	}

	public interface IBackPressListener {
		void onBackPress();
	}

	private IBackPressListener mBackPressListener;
}
