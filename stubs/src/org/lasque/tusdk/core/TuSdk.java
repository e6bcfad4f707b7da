// Stand-in for the TuSDK camera and image editing SDK (not served here): org.lasque.tusdk.core.TuSdk.
// There is no camera or editor here: the picture that the next camera, album or avatar component
// hands back is a file a caller supplies with setPicture(File); it is used once.
package org.lasque.tusdk.core;

import android.content.Context;

import java.io.File;

public class TuSdk {

    private static File picture;

    public static void init(Context context, String appKey) {
    }

    public static synchronized void setPicture(File file) {
        picture = file;
    }

    /** The supplied picture as a component's result, or null when none was supplied. */
    public static synchronized TuSdkResult takePicture() {
        if (picture == null) {
            return null;
        }
        TuSdkResult result = new TuSdkResult(picture);
        picture = null;
        return result;
    }
}
