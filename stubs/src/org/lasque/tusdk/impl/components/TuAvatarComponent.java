// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.impl.components.TuAvatarComponent,
// the take-or-pick-and-crop avatar component (here: the supplied picture, see TuSdkComponent).
package org.lasque.tusdk.impl.components;

import android.app.Activity;

import org.lasque.tusdk.modules.components.TuSdkComponent;

public class TuAvatarComponent extends TuSdkComponent {

    public TuAvatarComponent(Activity activity, TuSdkComponentDelegate delegate) {
        super(activity, delegate);
    }
}
