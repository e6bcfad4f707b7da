/*
 * Downloads one video into local storage and checks its bookkeeping. The test fakes a mounted card
 * with free space and an active WiFi connection. It also hands FileDownloader a bound service. A
 * tap on the row's image must write a task row, download the ten-byte body under an MD5-based file
 * name, and switch the row's status text.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityVideoNewsList;
import com.drasavia.yunlehui.utils.filedownload.DownloadTasksDBHelper;
import com.drasavia.yunlehui.utils.filedownload.VideoDownloadUtils;
import com.drasavia.yunlehui.utils.volleyimagecache.MD5Utils;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class ActivityVideoNewsListTest extends AppTest {

    @Test
    public void downloadsAVideoIntoItsTaskTable() {
        Application app = RuntimeEnvironment.getApplication();
        // the phone: a card with room, on WiFi, and FileDownloader's service
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 = 1048576 total, free and available blocks for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Reports a connected WiFi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric does not start services on binding by itself, so a created
        // SeparateProcessService's binder is registered for that component.
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(bind));
        String video = server.url() + "/v/1.mp4";
        // The served body is ten characters, which is why the finished file must be 10 bytes long.
        server.answer("/v/1.mp4", "0123456789");
        server.answer("/app/merchant/service/vrVideo/get-some", "{\"cn\":0,\"data\":{\"list\":[{\"id\":21,\"type\":1,"
                + "\"title\":\"样板间\",\"cover\":\"\",\"videoUrl\":\"" + video + "\",\"videoSize\":\"1M\"}]}}");
        ActivityVideoNewsList.redirectToActivity(app, "视频", 3, 4);
        ActivityVideoNewsList videos = Robolectric.buildActivity(ActivityVideoNewsList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = videos.findViewById(R.id.lv_video_list);
        waitFor(() -> list.getChildCount() > 1);
        TextView status = list.getChildAt(0).findViewById(R.id.tv_item_video_download_status);
        // The status text shows the videoSize string from the reply, 1M, after the download label.
        assertEquals("下载观看 1M", status.getText().toString());

        list.getChildAt(0).findViewById(R.id.iv_item_video).performClick();
        // The table is read right after the click with no wait, so the task row must be written
        // during the click itself. It must hold the url and the video title as info.
        try (Cursor c = new DownloadTasksDBHelper(app).getReadableDatabase().rawQuery("SELECT url, info FROM tasks_manager", null)) {
            c.moveToFirst();
            assertEquals(video, c.getString(0));
            assertEquals("样板间", c.getString(1));
        }
        // The file is named after the MD5 of the full video url, with .mp4 added, inside the
        // download directory.
        File file = new File(VideoDownloadUtils.getDownloadDirPath(), MD5Utils.md5(video) + ".mp4");
        waitFor(() -> file.length() == 10);
        // Once the file is complete, the row's status must change to the watch label.
        waitFor(() -> "点击观看".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_item_video_download_status)).getText().toString()));
    }
}
