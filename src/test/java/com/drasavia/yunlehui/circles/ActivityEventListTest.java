/*
 * Exercises the merchant event list and a single event page against stubbed endpoints. The list
 * test launches the list with ids and a title, lets the delayed refresh run, and taps the first
 * row. That tap must start ActivityBrowser with the item's url. The event test follows the join
 * button through one full cycle: the initial check, joining, then quitting. Both the request sent
 * and the toast plus label that follow each step are asserted.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityEvent;
import com.drasavia.yunlehui.activity.ActivityEventList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ActivityEventListTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsMerchantEventsAndOpensOne() {
        server.answer("/app/merchant/service/activity/get-list", "{\"cn\":0,\"data\":{\"list\":[{\"id\":31,\"title\":\"亲子运动会\","
                + "\"desc\":\"周六上午\",\"type\":\"ActivityMODULE\",\"url\":\"http://e.example/31\",\"cover\":\"\",\"address\":\"中心广场\",\"endTime\":0}]}}");
        // The first id, 3, comes back as merchantId in the list request, and the title argument is
        // what the title bar shows.
        ActivityEventList.redirectToActivity(app, 3, 4, "商家活动", 0);
        ActivityEventList events = Robolectric.buildActivity(ActivityEventList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("3", waitForRequest("/app/merchant/service/activity/get-list").get("merchantId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the list shows after its 1.5 s refresh
        assertEquals("商家活动", ((TextView) events.findViewById(R.id.tv_title)).getText().toString());
        ListView list = events.findViewById(R.id.lv_event_list_content);
        // The single stubbed event has to render, plus at least one more child, before row 0 is
        // read.
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("亲子运动会", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_home_event_title)).getText().toString());

        // Position 0 is the first event, so the Intent must carry that item's url as
        // ActivityBrowser.INTENT_URL.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(events).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://e.example/31", opened.getStringExtra(ActivityBrowser.INTENT_URL));
    }

    @Test
    public void eventJoinsAndQuits() {
        // hasIn 0 marks the user as not yet joined, which is why the button starts with the join
        // label asserted below.
        server.answer("/app/community/activity/has-participate-activity", "{\"cn\":0,\"data\":{\"hasIn\":0}}");
        server.answer("/app/community/activity/participate-activity", "{\"cn\":0,\"message\":\"ok\"}");
        server.answer("/app/community/activity/unsubscribe", "{\"cn\":0,\"message\":\"ok\"}");
        // The page url sits on the test server so nothing leaves the machine; 31 is the activity
        // id later sent in every request.
        ActivityEvent.redirectToActivity(app, server.url() + "/page/31", "", "亲子运动会", 31, 0);
        ActivityEvent event = Robolectric.buildActivity(ActivityEvent.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("31", waitForRequest("/app/community/activity/has-participate-activity").get("activityId"));
        TextView join = event.findViewById(R.id.tv_event_join);
        assertEquals("我要报名", join.getText().toString());

        // The first click sends participate-activity, shows the success toast, and flips the label
        // to the cancel text. The second click on the same view must then send unsubscribe
        // instead.
        join.performClick();
        assertEquals("31", waitForRequest("/app/community/activity/participate-activity").get("activityId"));
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        assertEquals("取消报名", join.getText().toString());
        join.performClick();
        waitForRequest("/app/community/activity/unsubscribe");
        assertEquals("已取消报名", ShadowToast.getTextOfLatestToast());
        assertEquals("我要报名", join.getText().toString());
    }
}
