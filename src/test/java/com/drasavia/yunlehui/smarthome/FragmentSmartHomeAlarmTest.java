/*
 * Covers two alert paths. On the smart home screen's alarm tab, alert messages are requested
 * starting at page 0 and each one is listed with its text and time. An alert push passed to
 * ActivityPushMessageTransitional.notifyToActivity posts a notification. Tapping that notification
 * opens the smart home with the stored centre control's MQTT password.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityPushMessageTransitional;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FragmentSmartHomeAlarmTest extends SmartHomeTest {

    @Test
    public void listsTheAlertMessages() throws Exception {
        control.addRoom(1, "客厅");
        control.start();
        // Two alerts are answered, so both texts must appear, along with the second one's time.
        server.answer("/app/message/getAlertMessageList", "{\"cn\":0,\"message\":\"\",\"data\":["
                + "{\"id\":3,\"data\":\"客厅烟雾报警\",\"time\":\"2024-05-01 10:00\"},"
                + "{\"id\":4,\"data\":\"玄关门磁报警\",\"time\":\"2024-05-02 22:30\"}]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class)
                .putExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD, PASSWORD);
        ActivitySmartHome activity = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.tv_smart_home_alarm).performClick();

        // Paging starts at zero, and pageIndex arrives as the string "0".
        assertEquals("0", waitForRequest("/app/message/getAlertMessageList").get("pageIndex"));
        waitFor(() -> findText(root, "客厅烟雾报警") != null && findText(root, "玄关门磁报警") != null);
        waitFor(() -> findText(root, "2024-05-02 22:30") != null);
    }

    @Test
    public void anAlertPushOpensTheSmartHome() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // notifyToActivity is called directly with an alertMessage payload; its message field
        // becomes the notification's content text.
        ActivityPushMessageTransitional.notifyToActivity(app,
                "{\"type\":\"alertMessage\",\"title\":\"报警\",\"message\":\"客厅烟雾报警\",\"data\":{}}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This test posts a single notification, so index 0 is that one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("客厅烟雾报警", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityPushMessageTransitional transitional = Robolectric.buildActivity(ActivityPushMessageTransitional.class, open).setup().get();
        Intent home = shadowOf(transitional).getNextStartedActivity();
        assertEquals(ActivitySmartHome.class.getName(), home.getComponent().getClassName());
        // The payload's data block is empty, so the password must come from the centre control
        // saved in the base setup.
        assertEquals(PASSWORD, home.getStringExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD));
    }
}
