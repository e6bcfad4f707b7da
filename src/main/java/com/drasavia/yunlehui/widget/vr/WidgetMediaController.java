/*
 * Media controller that adds its own inflated layout and picks one of two display modes whenever
 * the device configuration changes.
 */
package com.drasavia.yunlehui.widget.vr;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.MediaController;

import com.drasavia.yunlehui.R;

public class WidgetMediaController extends MediaController {

    public WidgetMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated views as children of the controller.
        mInflater.inflate(R.layout.view_vr_media_controller, this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is read from the current resources rather than newConfig; landscape selects
        // full mode, and anything else selects vertical mode.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullMode();
        } else {
            setVerticalMode();
        }
        refreshDrawableState();
        invalidate();
    }

    public void setFullMode() {
    }

    public void setVerticalMode() {
    }


    @Override
    public void hide() {
        super.hide();
    }
}
