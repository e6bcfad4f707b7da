/*
 * Drives two list screens under Robolectric against the test server provided by AppTest. Each test
 * first stubs one endpoint with a canned JSON reply. It then calls the screen's static
 * redirectToActivity helper, builds the activity from the Intent that call started, and reads the
 * rendered rows back out of the ListView. The first test checks the userId sent and how a diary
 * row is drawn; the second checks the title and a row of the liked list.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityDiaryList;
import com.drasavia.yunlehui.activity.ActivityLikedTopicList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityDiaryListTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView by id inside a visible child row, so it only works once the list has laid
     * that row out, which the waitFor calls before it ensure.
     */
    private String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void diaryListsTheUsersTopics() {
        server.answer("/app/users/get-diarys", "{\"cn\":0,\"data\":{\"diarys\":[{\"trendsId\":101,\"circlesName\":\"跑步圈\","
                + "\"content\":\"今天跑了十公里\",\"circlesId\":7,\"publishTime\":0,\"images\":[],\"upCount\":2,\"commentCount\":1,"
                + "\"user\":{\"nickname\":\"小王\",\"avatar\":\"\"}}]}}");
        ActivityDiaryList.redirectToActivity(app, 5);
        // redirectToActivity only records the Intent on the shadow application; building from
        // getNextStartedActivity creates the screen with those extras.
        ActivityDiaryList diary = Robolectric.buildActivity(ActivityDiaryList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("5", waitForRequest("/app/users/get-diarys").get("userId"));
        ListView list = diary.findViewById(R.id.lv_diary_content);
        // The reply holds one diary, yet the list must show more than one child before the row is
        // read.
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("今天跑了十公里", text(list, 0, R.id.tv_item_circle_content));
        // The upCount of 2 in the reply is shown with the 赞 suffix.
        assertEquals("2赞", text(list, 0, R.id.tv_item_circle_up));
    }

    @Test
    public void likesListWhoLikedWhichTopic() {
        server.answer("/app/users/get-up-list", "{\"cn\":0,\"data\":{\"total\":1,\"list\":[{\"insertTime\":0,"
                + "\"data\":{\"content\":\"周末一起跑\",\"images\":[],\"communityId\":1,\"circlesId\":7,\"trendsId\":102},"
                + "\"user\":{\"nickname\":\"跑友9\",\"avatar\":\"\"}}]}}");
        // A plain launched Activity acts as the caller here, so the started Intent is read from
        // its shadow rather than from the application's.
        Activity chatHistory = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLikedTopicList.redirectToActivity(chatHistory, 2);
        ActivityLikedTopicList liked = Robolectric.buildActivity(ActivityLikedTopicList.class,
                shadowOf(chatHistory).getNextStartedActivity()).setup().get();
        // The 2 in the title comes from the count passed to redirectToActivity, not from the
        // reply's total of 1.
        assertEquals("收到的赞（2）", ((TextView) liked.findViewById(R.id.tv_title)).getText().toString());
        ListView list = liked.findViewById(R.id.lv_receive_praise);
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("跑友9", text(list, 0, R.id.tv_clicker_name));
        assertEquals("周末一起跑", text(list, 0, R.id.tv_praise_text));
    }
}
