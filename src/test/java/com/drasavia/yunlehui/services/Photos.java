package com.drasavia.yunlehui.services;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.server.AppServer;

/** Pictures in the phone's gallery, and the image host that takes them. */
final class Photos {
    private Photos() {
    }

    /** Writes a small picture and returns its path, as the photo picker hands it back. */
    static String take(String name) throws IOException {
        // The picture goes in the app's files directory, and the path returned is the one a picker
        // result would carry.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is 40 by 30 pixels. PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Lets the app's server hand out upload rights to itself; every picture is stored as /p/1.jpg. */
    static void acceptUploads(AppServer server) {
        // The upload action points back at the test server, so the picture upload lands on /upload
        // below.
        server.answer("/app/upyun/get-secret", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"policy\":\"p\",\"signature\":\"s\","
                + "\"action\":\"" + server.url() + "/upload\",\"domain\":\"http://img.example\"}}");
        server.answer("/upload", "{\"code\":200,\"url\":\"/p/1.jpg\"}");
    }
}
