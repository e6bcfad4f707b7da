package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The mall tests' way to follow the app to its next screen and to read what a screen shows. */
final class MallScreens {

    private MallScreens() {
    }

    /** The intent of the screen the app started last (from any activity or the application). */
    static Intent nextIntent(Class<? extends Activity> expected) {
        // Takes the intent off Robolectric's queue, so each started screen can be opened once;
        // with none queued this throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails early if the app went to another screen than the test expects.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the app started last, as the system would. */
    static <T extends Activity> T open(Class<T> expected) {
        // setup runs create, start and resume, like a real launch.
        return Robolectric.buildActivity(expected, nextIntent(expected)).setup().get();
    }

    /** Whether a visible text on the screen contains the text. */
    static boolean shows(View root, String text) {
        // isShown is false when this view or any ancestor is hidden, so text in hidden parts never
        // counts.
        if (!root.isShown()) {
            return false;
        }
        // A substring match: "￥35" also matches a longer price text.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the whole window, from the decor view down.
     */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
