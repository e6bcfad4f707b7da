// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.impl.components.camera.TuCameraFragment.
// "Taking" a picture hands the supplied picture (TuSdk.setPicture) to the delegate.
package org.lasque.tusdk.impl.components.camera;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuCameraFragment extends TuFragment {

    public interface TuCameraFragmentDelegate {
        void onTuAlbumDemand(TuCameraFragment cameraFragment);

        void onComponentError(TuFragment fragment, TuSdkResult result, Error error);

        boolean onTuCameraFragmentCapturedAsync(TuCameraFragment cameraFragment, TuSdkResult result);

        void onTuCameraFragmentCaptured(TuCameraFragment cameraFragment, TuSdkResult result);
    }

    private TuCameraFragmentDelegate delegate;

    public void setDelegate(TuCameraFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /** Hands a taken picture to the delegate, as the camera does after capture. */
    public void captured(TuSdkResult result) {
        if (delegate != null && !delegate.onTuCameraFragmentCapturedAsync(this, result)) {
            delegate.onTuCameraFragmentCaptured(this, result);
        }
    }
}
