// Stand-in for the TuSDK SDK (not served here): org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo, a saved picture.
package org.lasque.tusdk.core.utils.sqllite;

public class ImageSqlInfo {

    public String path;
}
