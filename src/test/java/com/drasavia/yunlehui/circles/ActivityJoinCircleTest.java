/*
 * Checks that tapping a circle row toggles membership. The list stub returns one circle with hasIn
 * 0. The first tap must send a subscribe request for circle 7 and show the server's message as a
 * toast. A second tap on the same row must send unsubscribe.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityJoinCircle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ActivityJoinCircleTest extends AppTest {

    @Test
    public void subscribesAndUnsubscribes() {
        server.answer("/app/community/circles/get-circles-list", "{\"cn\":0,\"data\":{\"list\":["
                + "{\"id\":7,\"slogan\":\"一起跑步\",\"name\":\"跑步圈\",\"logo\":\"\",\"userCount\":12,\"hasIn\":0}]}}");
        server.answer("/app/community/circles/subscribe", "{\"cn\":0,\"message\":\"操作成功\",\"data\":{}}");
        // This screen needs no extras, so it is built directly instead of through a redirect
        // Intent.
        ActivityJoinCircle activity = Robolectric.buildActivity(ActivityJoinCircle.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_join_circle_content);
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("跑步圈", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());

        // With hasIn 0 the first tap subscribes, sending type subscribe and the row's circlesId of
        // 7.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("subscribe", waitForRequest("/app/community/circles/subscribe").get("type"));
        assertEquals("7", server.requests("/app/community/circles/subscribe").get(0).fields.get("circlesId"));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        // The second tap only sends unsubscribe if the row's joined state changed after the first
        // successful reply.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Waiting on the request count tells the second call apart from the first one, which is
        // already recorded.
        waitFor(() -> server.requests("/app/community/circles/subscribe").size() == 2);
        assertEquals("unsubscribe", server.requests("/app/community/circles/subscribe").get(1).fields.get("type"));
    }
}
