/*
 * Chat row for a voice message. It shows the clip length and plays the clip when the bubble is
 * tapped. Playback uses one static MediaPlayer for all rows, so starting a clip releases whatever
 * was playing before. The local file is played when it exists, otherwise the server address, and
 * the message is marked as listened once preparation is queued.
 */
package com.drasavia.yunlehui.chat.widget.chatrow;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

import java.io.File;
import java.io.IOException;

/**
 * 语音消息，点击播放
 */
public class EaseChatRowVoice extends EaseChatRowFile {

    // 同一时间只播放一条语音
    private static MediaPlayer sPlayer;

    private TextView voiceLengthView;

    public EaseChatRowVoice(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_voice : R.layout.ease_row_sent_voice, this);
    }

    @Override
    protected void onFindViewById() {
        super.onFindViewById();
        voiceLengthView = (TextView) findViewById(R.id.tv_length);
    }

    @Override
    protected void onSetUpView() {
        // Length from the message body with a " suffix, for example 5 becomes 5".
        voiceLengthView.setText(((EMVoiceMessageBody) message.getBody()).getLength() + "\"");
        super.onSetUpView();
    }

    @Override
    protected void onBubbleClick() {
        // Releasing the shared player stops any clip from this or another row before the new one
        // starts.
        if (sPlayer != null) {
            sPlayer.release();
        }
        EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
        File file = new File(body.getLocalUrl());
        sPlayer = new MediaPlayer();
        try {
            sPlayer.setDataSource(file.exists() ? file.getAbsolutePath() : body.getRemoteUrl());
            sPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepares off the calling thread; playback starts only in the prepared listener
            // above.
            sPlayer.prepareAsync();
            // Marked listened once playback has been requested, before it is known whether
            // preparation succeeds.
            message.setListened(true);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(R.string.chat_voice_play_fail);
        }
    }
}
