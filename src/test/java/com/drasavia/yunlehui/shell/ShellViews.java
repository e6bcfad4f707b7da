/*
 * Depth-first search from a view for the first shown TextView whose text equals the given string;
 * it returns null when none matches.
 */
package com.drasavia.yunlehui.shell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the shown TextView with a text on a screen. */
final class ShellViews {

    private ShellViews() {
    }

    static TextView findText(View view, String text) {
        // A view that is not shown is skipped together with its whole subtree, since its children
        // cannot be shown either.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
