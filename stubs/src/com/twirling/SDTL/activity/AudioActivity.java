// Stand-in for the Twirling audio player (not served here): com.twirling.SDTL.activity.AudioActivity.
// A plain player: the title of the extra "AudioItem" above a VideoView playing its audio address.
package com.twirling.SDTL.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.twirling.SDTL.model.AudioItem;

public class AudioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioItem item = getIntent().getParcelableExtra("AudioItem");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        layout.addView(title);
        VideoView player = new VideoView(this);
        player.setMediaController(new MediaController(this));
        layout.addView(player);
        setContentView(layout);
        player.setVideoPath(item.getAudio());
        player.start();
    }
}
