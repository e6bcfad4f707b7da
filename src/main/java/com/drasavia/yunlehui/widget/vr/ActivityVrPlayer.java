/*
 * Hosts a VR player layout and offers static helpers that launch the library's player screens. The
 * video helpers put the given path under the "VideoItem" extra. The audio helpers build an
 * AudioItem, attach it under "AudioItem", and launch only when the network is connected, otherwise
 * showing a toast. The mix helper copies bundled assets into the cache before launching the mix
 * player.
 */
package com.drasavia.yunlehui.widget.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.twirling.SDTL.activity.AudioActivity;
import com.twirling.SDTL.activity.MixPlayerActivity;
import com.twirling.SDTL.model.AudioItem;
import com.twirling.SDTL.utils.FileUtil;
import com.twirling.player.activity.SimpleVrVideoActivity;

public class ActivityVrPlayer extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_player);
    }

    public static void redirectToActivityFile(Context context, String path) {
        Intent intent = new Intent();
        // The path goes under the "VideoItem" key, the same key the URL variant uses, so both
        // helpers start the player with identical intents.
        intent.putExtra("VideoItem", path);
        intent.setClass(context, SimpleVrVideoActivity.class);
        context.startActivity(intent);
    }

    public static void redirectToActivityUrl(Context context, String path) {
        Intent intent = new Intent();
        intent.putExtra("VideoItem", path);
        intent.setClass(context, SimpleVrVideoActivity.class);
        context.startActivity(intent);
    }

    public static void redirectToActivityLive(Context context, String path) {
        Intent intent = new Intent();
        context.startActivity(intent);
    }


    public static void redirectToActivityAudio(Context context) {
        // Connectivity is checked first; when offline, the method only shows a short toast and
        // starts nothing.
        if (NetWorkUtils.isNetworkConnected(context)) {
            AudioItem audioItem = new AudioItem();
            audioItem.setAudio("https://media.example/WebUpload/mf.wav");
            audioItem.setCover("https://media.example/Upload_Picture/mf.jpg");
            // Id and tag are fixed here and in the four-argument overload, so every launched item
            // carries id "1" and tag "mp4".
            audioItem.setId("1");
            audioItem.setTag("mp4");
            audioItem.setTitle("马匪");


            Intent intent = new Intent(context, AudioActivity.class);
            Bundle bundle = new Bundle();
            // The item is attached as a Parcelable through a Bundle under the "AudioItem" key.
            bundle.putParcelable("AudioItem", audioItem);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "请在良好网络下播放", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 开始播放音频
     */
    public static void redirectToActivityAudio(Context context, String url, String image, String title) {
        // Follows the same flow as the no-argument overload, but the caller supplies the audio
        // URL, cover image and title.
        if (NetWorkUtils.isNetworkConnected(context)) {
            AudioItem audioItem = new AudioItem();
            audioItem.setAudio(url);
            audioItem.setCover(image);
            audioItem.setId("1");
            audioItem.setTag("mp4");
            audioItem.setTitle(title);

            Intent intent = new Intent(context, AudioActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("AudioItem", audioItem);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "请在良好网络下播放", Toast.LENGTH_SHORT).show();
        }
    }


    public static void redirectToActivityMix(Context context) {
        // Assets under "vr" are copied into a cache subfolder first, and that same cache path is
        // then passed as "dirName", so the player gets a filesystem directory.
        FileUtil.copyAssets(context.getAssets(), "vr", context.getCacheDir() + "/tanchang");
        Intent intent = new Intent(context, MixPlayerActivity.class);
        intent.putExtra("dirName", context.getCacheDir() + "/tanchang");
        context.startActivity(intent);
    }


}
