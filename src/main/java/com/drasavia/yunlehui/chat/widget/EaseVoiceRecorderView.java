/*
 * Records a voice message while the user holds the talk button and shows the cancel hint over it.
 * Touch events drive every step: a press checks the microphone permission and starts an AMR
 * recording into a new file. A drag above the button switches the hint text. Releasing either
 * discards the clip or stops it and passes the file path and whole-second length to the callback.
 * The recorder, its output stream, the target file and the start time are shared between the
 * start, stop and discard steps, and exist only between one press and its release.
 */
package com.drasavia.yunlehui.chat.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 按住说话时的录音和提示
 */
public class EaseVoiceRecorderView extends RelativeLayout {

    /**
     * Hint text that switches between "move up to cancel" and "release to cancel" while recording.
     */
    private TextView tvHint;
    /**
     * Non-null only while a recording is running; stopRecording treats null as "nothing recorded".
     */
    private MediaRecorder recorder;
    private FileOutputStream output;
    private File voiceFile;
    /**
     * Clock value taken from SystemClock.elapsedRealtime() when recording starts, so the length
     * does not change if the wall clock does.
     */
    private long startTime;

    public EaseVoiceRecorderView(Context context) {
        super(context);
        init(context);
    }

    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ease_widget_voice_recorder, this);
        tvHint = (TextView) findViewById(R.id.recording_hint);
    }

    /**
     * 按住说话按钮的触摸：按下开始录音，上滑松开取消，松开结束并回调
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback recorderCallback) {
        // Returns true for DOWN (when recording starts), MOVE and UP so the button keeps getting
        // the rest of the gesture; other actions return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without the permission the request is sent and false is returned, so this
                // gesture records nothing and the user has to press again after granting. The cast
                // needs the view to be hosted directly in an Activity.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO},
                            ActivityChat.REQUEST_CODE_ENABLE_RECORD_AUDIO);
                    return false;
                }
                v.setPressed(true);
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                // event.getY() is relative to the touched view, so a negative Y means the finger
                // is above the button's top edge.
                tvHint.setText(event.getY() < 0 ? R.string.chat_voice_release_to_cancel : R.string.chat_voice_move_up_to_cancel);
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // Releasing above the button cancels; releasing on or below its top edge keeps the
                // clip.
                if (event.getY() < 0) {
                    discardRecording();
                } else {
                    int length = stopRecording();
                    // A zero length means recording failed to start or lasted under one second;
                    // stopRecording has already deleted the file in that case.
                    if (length > 0) {
                        if (recorderCallback != null) {
                            recorderCallback.onVoiceRecordComplete(voiceFile.getAbsolutePath(), length);
                        }
                    } else {
                        ToastUtils.show(R.string.chat_voice_too_short);
                    }
                }
                return true;
            default:
                // Any other action, such as a cancelled gesture, throws the recording away.
                discardRecording();
                return false;
        }
    }

    private void startRecording() {
        // The file name is the current chat user plus the current millisecond time, so each press
        // gets a new file.
        voiceFile = new File(PathUtil.getInstance().getVoicePath(),
                EMClient.getInstance().getCurrentUser() + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Narrow-band AMR, one channel at 8000 Hz.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        try {
            output = new FileOutputStream(voiceFile);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            voiceFile.delete();
            ToastUtils.show(R.string.chat_voice_record_fail);
            return;
        }
        // The start time and the visible hint are only set after the recorder has actually
        // started.
        startTime = SystemClock.elapsedRealtime();
        tvHint.setText(R.string.chat_voice_move_up_to_cancel);
        setVisibility(View.VISIBLE);
    }

    /**
     * 结束录音，返回秒数（不到1秒的删除，返回0）
     */
    private int stopRecording() {
        // The overlay is hidden even when nothing was recording.
        setVisibility(View.INVISIBLE);
        if (recorder == null) {
            return 0;
        }
        try {
            // stop() can throw when almost no audio has been captured; the exception is logged and
            // cleanup continues.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Truncates to whole seconds: 1.8 s gives 1 and 0.9 s gives 0, and a 0-second file is
        // deleted right away.
        int length = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (length <= 0) {
            voiceFile.delete();
        }
        return length;
    }

    private void discardRecording() {
        // stopRecording deletes zero-length files itself, so only a clip of at least one second
        // needs deleting here.
        if (stopRecording() > 0) {
            voiceFile.delete();
        }
    }

    /**
     * Receives the path of the kept .amr file and its length in whole seconds, always at least 1.
     */
    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }
}
