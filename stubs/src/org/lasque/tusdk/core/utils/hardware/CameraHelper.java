// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.core.utils.hardware.CameraHelper.
package org.lasque.tusdk.core.utils.hardware;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class CameraHelper {

    /** Tells the user and returns true when the device has no camera. */
    public static boolean showAlertIfNotSupportCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        Toast.makeText(context, "您的设备不支持相机", Toast.LENGTH_SHORT).show();
        return true;
    }
}
