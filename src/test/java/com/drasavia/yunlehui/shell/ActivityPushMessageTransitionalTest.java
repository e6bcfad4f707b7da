/*
 * Logs a user in and starts push the way the app's entry screens do. It then checks that a client
 * id is stored, and that each pushed payload ends on the screen its type names. pushAndTap is the
 * shared path: it delivers the payload, picks the posted notification by title, builds
 * ActivityPushMessageTransitional with that notification's saved tap intent, and reads which
 * activity was started next. The coupon notice must also report its data id to the server as read.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.activity.ActivityPushMessageTransitional;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.service.ServiceGetuiPush;
import com.drasavia.yunlehui.service.ServiceGetuiPushIntentService;
import com.drasavia.yunlehui.tools.SPUtils;
import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Push: the client id is stored; a pushed message becomes a notification whose tap opens the screen its type names. */
public class ActivityPushMessageTransitionalTest extends AppTest {

    private Application app;

    @Before
    public void startPush() {
        app = RuntimeEnvironment.getApplication();
        // The user with a non-empty session is saved before push is initialized, so push start
        // already finds a current user.
        ItemUser user = new ItemUser();
        user.id = 1;
        user.phone = "13800000001";
        user.sess = "sess-1";
        SPUtils.getInstance().saveCurrentUser(user);
        // as ActivityEntry and ActivityHome do
        PushManager.getInstance().initialize(app, ServiceGetuiPush.class);
        PushManager.getInstance().registerPushIntentService(app, ServiceGetuiPushIntentService.class);
    }

    /** Pushes a message and opens what tapping its notification opens. */
    private String pushAndTap(String payload, String title) {
        PushManager.getInstance().deliverMessage(payload);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Every posted notification is scanned and the last one whose title matches is kept; the
        // first push's notification can still be listed during the second call, so taking index 0
        // would pick the wrong one.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if (title.equals(shadowOf(shown).getContentTitle().toString())) {
                notification = shown;
            }
        }
        assertNotNull(notification);
        // The content PendingIntent's saved intent is what a tap would send, so building the
        // transitional activity with it replays the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(ActivityPushMessageTransitional.class, tap).setup();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void clientIdIsStoredAndNoticesOpenTheirScreens() {
        // Push start must already have written a non-empty client id under getui_cid before any
        // message is delivered.
        assertFalse(SPUtils.getInstance().getString("getui_cid", "").isEmpty());

        String screen = pushAndTap("{\"type\":\"pushNotice\",\"title\":\"社区通知\",\"message\":\"新的优惠券到了\","
                + "\"data\":{\"id\":41,\"type\":\"CouponsMODULE\"}}", "社区通知");
        assertEquals(ActivityCouponList.class.getName(), screen);
        // The notice's data id 41 reaches the read-notice request as the string "41" under
        // noticeId.
        assertEquals("41", waitForRequest("/app/users/read-notice").get("noticeId"));

        screen = pushAndTap("{\"type\":\"pushNewWebview\",\"title\":\"活动\",\"message\":\"周末集市\","
                + "\"data\":{\"url\":\"http://event.example/1\"}}", "活动");
        assertEquals(ActivityBrowser.class.getName(), screen);
    }
}
