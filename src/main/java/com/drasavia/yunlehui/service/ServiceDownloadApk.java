/*
 * Downloads an update package from the URL in the intent_apk_url extra into the app cache, then
 * opens the system installer on it. onHandleIntent runs on the IntentService worker thread, so the
 * blocking connection and copy loop stay off the main thread. One notification ID carries the
 * whole process: progress, then failure text, or cancellation on success.
 */
package com.drasavia.yunlehui.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.drasavia.yunlehui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，通知栏显示进度，下载完成后打开安装界面
 */
public class ServiceDownloadApk extends IntentService {

    private static final int NOTIFICATION_ID = 3001;

    public ServiceDownloadApk() {
        super("ServiceDownloadApk");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String apkUrl = intent.getStringExtra("intent_apk_url");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在下载新版本")
                .setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The fixed name means each download overwrites the previous file, since FileOutputStream
        // truncates it.
        File apk = new File(getCacheDir(), "update.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
            // getContentLength gives -1 when the server sends no length.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = 0;
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                done += len;
                // The total > 0 check skips progress when the length is unknown and avoids
                // dividing by zero. An update is posted only when the whole percent rises, so at
                // most about 100 are sent. For a total of 1,000,000 bytes, the percent is still 0
                // after 8,192 bytes and nothing is posted; after 16,384 bytes it becomes 1 and one
                // update goes out. done is a long, so done * 100 cannot overflow.
                if (total > 0 && done * 100 / total > percent) {
                    percent = (int) (done * 100 / total);
                    builder.setProgress(100, percent, false);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A zero maximum removes the progress bar, leaving only the failure text.
            builder.setContentText("新版本下载失败").setProgress(0, 0, false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            return;
        }
        notificationManager.cancel(NOTIFICATION_ID);

        //打开安装界面
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service, and the read grant lets the
        // installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }
}
