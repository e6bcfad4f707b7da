// Stand-in for the Twirling player's file helper (not served here): com.twirling.SDTL.utils.FileUtil.copyAssets,
// copies an assets folder (and its sub-folders) to a folder on disk.
package com.twirling.SDTL.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static void copyAssets(AssetManager assets, String dir, String dest) {
        try {
            String[] names = assets.list(dir);
            new File(dest).mkdirs();
            for (String name : names) {
                String path = dir + "/" + name;
                String[] children = assets.list(path);
                if (children != null && children.length > 0) {
                    copyAssets(assets, path, dest + "/" + name);
                    continue;
                }
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(new File(dest, name))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
