/*
 * Tests the circle topic list: loading regular and pinned topics, liking, deleting, pinning, and
 * opening the full pinned list. Server answers are set per path before the screen starts. Each
 * action is checked first by the form fields of the request it sends, then by the list's refreshed
 * rows. topic builds the JSON for one topic, and setUpUserAndService saves the user and binds the
 * post service; the post test uses both helpers too.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCircleTopList;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.service.ServicePostMessage;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ActivityCircleTopicListTest extends AppTest {
    /**
     * Every topic belongs to circle 7 with upCount 3 and hasUp 0, so a single like should show as
     * 4. The nickname is derived from userId.
     */
    static String topic(int id, int userId, String content, int pin) {
        return "{\"id\":" + id + ",\"circlesId\":7,\"circleName\":\"跑步圈\",\"content\":\"" + content + "\",\"publishTime\":0,"
                + "\"userId\":" + userId + ",\"pin\":" + pin + ",\"images\":[],\"hasUp\":0,\"upCount\":3,\"commentCount\":0,"
                + "\"user\":{\"avatar\":\"\",\"nickname\":\"跑友" + userId + "\"}}";
    }

    /** The app's user (a circle manager), and the post service the circle screens bind. */
    static void setUpUserAndService(Application app) {
        // User 5 with role 2 is saved as the current user. Topic 101 below belongs to this user.
        ItemUser user = new ItemUser();
        user.id = 5;
        user.name = "小王";
        user.role = 2;
        SPUtils.getInstance().saveCurrentUser(user);
        // One service instance is created and its binder registered for its component, so screens
        // that bind ServicePostMessage receive this binder.
        ServicePostMessage service = Robolectric.buildService(ServicePostMessage.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicePostMessage.class), service.onBind(null));
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        setUpUserAndService(app);
    }

    private void chooseFromMenu(ListView list, View row, String title) {
        list.showContextMenuForChild(row);
        // The context menu appears as an AlertDialog. Entries are matched by their text, and a
        // missing entry fails the test.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void showsTopicsAndPinnedOnesLikesDeletesAndPins() {
        // The regular list holds topics 101 and 102, and the pinned list holds topic 100.
        server.answer("/app/community/circles/get-trends-list", "{\"cn\":0,\"data\":{\"list\":["
                + topic(101, 5, "今天跑了十公里", 0) + "," + topic(102, 9, "周末一起跑", 0) + "]}}");
        server.answer("/app/community/circles/top-list", "{\"cn\":0,\"data\":{\"list\":[" + topic(100, 9, "跑步圈公约", 1) + "]}}");
        // The like, delete and pin paths each get a plain success reply.
        for (String path : new String[]{"up-trends", "remove-trends", "set-top-list"}) {
            server.answer("/app/community/circles/" + path, "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        }
        ActivityCircleTopicList.redirectToActivity(app, "跑步圈", 7);
        ActivityCircleTopicList activity = Robolectric.buildActivity(ActivityCircleTopicList.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.lv_circle_list_content);
        // Waits for the pinned header plus at least two topic rows. Child 0 is the header, so
        // topic rows start at child 1.
        waitFor(() -> list.getHeaderViewsCount() == 1 && list.getChildCount() >= 3);
        // The list request carries the circle id that was passed to redirectToActivity.
        assertEquals("7", server.requests("/app/community/circles/get-trends-list").get(0).fields.get("circlesId"));
        assertEquals("跑步圈公约", ((TextView) list.getChildAt(0).findViewById(R.id.tv_top_item)).getText().toString());
        assertEquals("今天跑了十公里", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_circle_content)).getText().toString());

        // Child 2 is topic 102. Tapping its left menu likes it, and the count rises from 3 to 4.
        list.getChildAt(2).findViewById(R.id.lay_item_circle_menu_left).performClick();
        assertEquals("102", waitForRequest("/app/community/circles/up-trends").get("trendsId"));
        waitFor(() -> "4赞".equals(((TextView) list.getChildAt(2).findViewById(R.id.tv_item_circle_up)).getText().toString()));

        // Child 1 is topic 101. Deleting it leaves one row in the adapter wrapped by the header
        // adapter.
        chooseFromMenu(list, list.getChildAt(1), "删除");
        assertEquals("101", waitForRequest("/app/community/circles/remove-trends").get("trendsId"));
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);

        // After the delete, child 1 is topic 102. Pinning it sends its id, and the pinned list is
        // then reloaded, which makes a second top-list request.
        chooseFromMenu(list, list.getChildAt(1), "置顶");
        assertEquals("102", waitForRequest("/app/community/circles/set-top-list").get("trendsId"));
        waitFor(() -> server.requests("/app/community/circles/top-list").size() == 2);

        // The header's more link opens the full pinned list, which shows the one pinned topic from
        // the unchanged answer.
        list.getChildAt(0).findViewById(R.id.tv_top_more).performClick();
        ActivityCircleTopList top = Robolectric.buildActivity(ActivityCircleTopList.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView topList = top.findViewById(R.id.lv_circle_top_list_content);
        waitFor(() -> topList.getChildCount() == 1);
        assertEquals("跑步圈公约", ((TextView) topList.getChildAt(0).findViewById(R.id.tv_item_circle_content)).getText().toString());
    }
}
