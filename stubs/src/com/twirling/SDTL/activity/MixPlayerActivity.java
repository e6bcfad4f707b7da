// Stand-in for the Twirling mix player (not served here): com.twirling.SDTL.activity.MixPlayerActivity.
// A plain player for the folder in the extra "dirName": it lists the tracks and plays the first.
package com.twirling.SDTL.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;

public class MixPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] tracks = new File(getIntent().getStringExtra("dirName")).listFiles();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView list = new TextView(this);
        layout.addView(list);
        VideoView player = new VideoView(this);
        layout.addView(player);
        setContentView(layout);
        if (tracks != null && tracks.length > 0) {
            Arrays.sort(tracks);
            StringBuilder names = new StringBuilder();
            for (File track : tracks) {
                names.append(track.getName()).append('\n');
            }
            list.setText(names);
            player.setVideoPath(tracks[0].getPath());
            player.start();
        }
    }
}
