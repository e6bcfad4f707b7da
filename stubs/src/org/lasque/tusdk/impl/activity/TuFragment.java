// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.impl.activity.TuFragment. Nothing is
// shown here, so there is no progress hub or screen to close.
package org.lasque.tusdk.impl.activity;

import android.support.v4.app.Fragment;

public class TuFragment extends Fragment {

    public void hubDismissRightNow() {
    }

    public void dismissActivityWithAnim() {
    }
}
