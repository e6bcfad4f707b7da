package com.drasavia.yunlehui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drasavia.yunlehui.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * 上传前压缩图片，返回压缩后的文件；不是图片（如语音）则返回原文件
     */
    public static File getSmallFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size and type, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // A null type means the file cannot be decoded as an image, so it is uploaded unchanged.
        if (options.outMimeType == null) {
            return new File(filePath);
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits 1280. For example, 4000x3000 needs
        // inSampleSize 4, which gives 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return new File(filePath);
        }
        // The output name is fixed per source file name, so a later call for the same name
        // overwrites it.
        File smallFile = new File(App.getInstance().getCacheDir(), "small_" + new File(filePath).getName() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(smallFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            // On a write error the original file is used; finally still recycles the bitmap.
            return new File(filePath);
        } finally {
            bitmap.recycle();
        }
        return smallFile;
    }
}
