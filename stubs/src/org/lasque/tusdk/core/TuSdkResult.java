// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.core.TuSdkResult, the picture a
// component hands back (as a file and as a saved picture's path).
package org.lasque.tusdk.core;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

import java.io.File;

public class TuSdkResult {

    public File imageFile;
    public ImageSqlInfo imageSqlInfo;

    TuSdkResult(File picture) {
        imageFile = picture;
        imageSqlInfo = new ImageSqlInfo();
        imageSqlInfo.path = picture.getAbsolutePath();
    }
}
