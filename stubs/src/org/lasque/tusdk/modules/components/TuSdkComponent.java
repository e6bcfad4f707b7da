// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.modules.components.TuSdkComponent.
// showComponent() hands the supplied picture (TuSdk.setPicture) to the delegate on the main thread;
// without one nothing comes back, as when the user leaves the component.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuSdkComponent {

    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    private final TuSdkComponentDelegate delegate;

    public TuSdkComponent(Activity activity, TuSdkComponentDelegate delegate) {
        this.delegate = delegate;
    }

    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismiss) {
        return this;
    }

    public void showComponent() {
        final TuSdkResult result = TuSdk.takePicture();
        if (result == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onComponentFinished(result, null, null);
            }
        });
    }
}
