/*
 * Tracks chat screens in the foreground and raises alerts for new messages. Activities added with
 * pushActivity and removed with popActivity form activityList. The notifier reads that list to
 * decide whether to post a status-bar notification, then goes on to vibration and sound, which are
 * throttled to once per second. Both EaseUI and its notifier are created lazily as single
 * instances.
 */
package com.drasavia.yunlehui.chat.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.ui.ActivityChatHistory;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面的公共部分：记录前台的聊天页，新消息提醒
 */
public class EaseUI {

    /**
     * The same value is used as the notification id and the PendingIntent request code, so each
     * new notification replaces the previous one.
     */
    private static final int NOTIFY_ID = 0x0341;

    private static EaseUI instance;

    // 在前台的聊天页
    private final List<Activity> activityList = new ArrayList<>();
    /**
     * Created lazily by getNotifier and then reused.
     */
    private EaseNotifier notifier;

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            // The newest activity goes to the front. Duplicates are skipped, so a single
            // popActivity removes the activity completely.
            activityList.add(0, activity);
        }
    }

    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Built on the application context, so the notifier does not hold on to any screen.
     */
    public synchronized EaseNotifier getNotifier() {
        if (notifier == null) {
            notifier = new EaseNotifier(App.getInstance());
        }
        return notifier;
    }

    /**
     * 新消息提醒：通知栏、震动和提示音
     */
    public class EaseNotifier {

        private final Context appContext;
        /**
         * Time of the last vibration or sound in milliseconds; it is 0 until the first alert.
         */
        private long lastNotifyTime;

        EaseNotifier(Context context) {
            appContext = context;
        }

        /**
         * 收到不属于当前聊天的新消息
         */
        public synchronized void onNewMsg(EMMessage message) {
            // 没有在前台的聊天页时在通知栏提示
            if (activityList.isEmpty()) {
                Intent intent = new Intent(appContext, ActivityChatHistory.class);
                // NEW_TASK is required because the activity is started from an application context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(appContext.getString(R.string.chat_notify_title))
                        .setContentText(appContext.getString(R.string.chat_notify_content))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(NOTIFY_ID, builder.build());
            }
            // Runs even when a chat screen is open, so messages still vibrate and beep inside the
            // app.
            vibrateAndPlayTone(message);
        }

        /**
         * 震动并播放提示音，1秒内只提示一次，静音模式下不提示
         */
        public synchronized void vibrateAndPlayTone(EMMessage message) {
            // For example, a message 400 ms after the last alert is ignored, while one 1200 ms
            // after goes ahead. The timestamp is updated before the silent check, so a message in
            // silent mode still starts the one-second window.
            if (System.currentTimeMillis() - lastNotifyTime < 1000) {
                return;
            }
            lastNotifyTime = System.currentTimeMillis();
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is no delay, 180 ms on, 80 ms off, then 120 ms on; -1 plays it once
            // without repeating.
            vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // getRingtone can return null when the default notification sound cannot be loaded.
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
