/*
 * Loads two patrol tasks from a scripted reply and checks the first row's name, status text and
 * folded start section. A tap then unfolds that row, showing its point names joined by newlines
 * while the second row stays folded, and a touch scroll folds it again. populateItems is called
 * after each change so the list's child views reflect the adapter's current state.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivitySecurityTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the patrol tasks; a tap unfolds a task's points, scrolling folds it again. */
public class ActivitySecurityTaskTest extends AppTest {

    @Test
    public void listsTasksAndUnfoldsOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The first task has status 1 and two points; the second has status 0 and one point.
        server.answer("/app/merchant/service/patrol/get-task-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
                + "{\"name\":\"夜间巡逻\",\"startTime\":1700000000,\"endTime\":1700007200,\"status\":1,"
                + "\"points\":[{\"name\":\"东门岗亭\"},{\"name\":\"地下车库\"}]},"
                + "{\"name\":\"消防检查\",\"startTime\":1700010000,\"endTime\":1700013600,\"status\":0,\"points\":[{\"name\":\"配电房\"}]}]}}");
        ActivitySecurityTask.redirectToActivity(app);
        ActivitySecurityTask tasks = Robolectric.buildActivity(ActivitySecurityTask.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = tasks.findViewById(R.id.foot_lv);
        // The count includes footers, so the wait ends once both tasks plus any footers are in the
        // adapter.
        waitFor(() -> list.getAdapter().getCount() == 2 + list.getFooterViewsCount());
        shadowOf(list).populateItems();
        assertEquals("夜间巡逻", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_security_task_name)).getText().toString());
        // Status 1 is shown as this in-progress label.
        assertEquals("进行中", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_security_task_status)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lay_item_security_task_start).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lay_item_security_task_start).getVisibility());
        assertEquals("东门岗亭\n地下车库", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_security_task_points)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.lay_item_security_task_start).getVisibility());

        // Calls the activity's own scroll listener with a touch scroll, which folds the open task.
        tasks.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lay_item_security_task_start).getVisibility());
    }
}
