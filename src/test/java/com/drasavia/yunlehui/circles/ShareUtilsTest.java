/*
 * Opens an event page and shares it through each platform button of its share dialog in turn.
 * Every share must reach the trigger endpoint once, with a data field naming the platform and the
 * event id 31. The first request must use triggerType ShareActivities.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShareUtilsTest extends AppTest {

    @Test
    public void sharesThePageToEachPlatformOfTheDialog() {
        server.answer("/app/goldtrigger/trigger", "{\"cn\":0}");
        Application app = RuntimeEnvironment.getApplication();
        ActivityEvent.redirectToActivity(app, server.url() + "/page/31", "", "亲子运动会", 31, 0);
        ActivityEvent event = Robolectric.buildActivity(ActivityEvent.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // platforms and names are parallel: the button at index i must produce the shareType at
        // index i.
        int[] platforms = {R.id.lay_share_weixin, R.id.lay_share_circle, R.id.lay_share_weibo};
        String[] names = {"Wechat", "WechatMoments", "SinaWeibo"};
        for (int i = 0; i < platforms.length; i++) {
            // The dialog is opened again for each platform, and the latest dialog is the one
            // clicked.
            event.findViewById(R.id.lay_title_share).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(platforms[i]).performClick();
            // Copies i into a final local for the lambda; after the i-th share exactly i + 1
            // trigger requests must exist.
            final int sent = i + 1;
            waitFor(() -> server.requests("/app/goldtrigger/trigger").size() == sent);
            String data = server.requests("/app/goldtrigger/trigger").get(i).fields.get("data");
            // data is a JSON string checked by substring, with the event id 31 passed to
            // redirectToActivity.
            assertTrue(data, data.contains("\"shareType\":\"" + names[i] + "\"") && data.contains("\"eventId\":31"));
        }
        assertEquals("ShareActivities", server.requests("/app/goldtrigger/trigger").get(0).fields.get("triggerType"));
    }
}
