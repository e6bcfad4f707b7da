// Stand-in for the Twirling VR video player (not served here): com.twirling.player.activity.SimpleVrVideoActivity.
// A plain (flat, not 360°) player: a VideoView playing the address in the extra "VideoItem".
package com.twirling.player.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class SimpleVrVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        setContentView(video);
        video.setVideoPath(getIntent().getStringExtra("VideoItem"));
        video.start();
    }
}
