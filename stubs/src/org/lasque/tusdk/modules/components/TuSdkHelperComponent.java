// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.modules.components.TuSdkHelperComponent.
// Presenting the camera starts no screen: the supplied picture (TuSdk.setPicture) is captured at once,
// on the main thread; without one nothing comes back, as when the user leaves the camera.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.camera.TuCameraFragment;

public class TuSdkHelperComponent {

    public TuSdkHelperComponent(Activity activity) {
    }

    public void presentModalNavigationActivity(final TuFragment fragment, boolean filpAction) {
        final TuSdkResult result = TuSdk.takePicture();
        if (result == null || !(fragment instanceof TuCameraFragment)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((TuCameraFragment) fragment).captured(result);
            }
        });
    }
}
