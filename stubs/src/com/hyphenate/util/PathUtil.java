// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.util.PathUtil, the
// folders the chat keeps its voice and image files in (under the app's files, set by EMClient.init).
package com.hyphenate.util;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();
    private static File root = new File(System.getProperty("java.io.tmpdir"), "hyphenate");

    public static PathUtil getInstance() {
        return instance;
    }

    /** Called by EMClient.init with the app's files folder. */
    public static void initDirs(File appRoot) {
        root = new File(appRoot, "hyphenate");
    }

    public File getVoicePath() {
        return dir("voice");
    }

    public File getImagePath() {
        return dir("image");
    }

    private File dir(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }
}
