/*
 * Walks one elevator service record through its status changes against canned answers. The list
 * page shows it as set out and its status button asks the server to move it on. Its detail shows
 * the ended service, and the result form reports adjustment and cleaning, first refused and then
 * accepted. record builds the record JSON for a given status, so the list and the detail show the
 * same record at two stages. page finds the first tab's list among the pager's pages.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceDetail;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceFinish;
import com.drasavia.yunlehui.activity.ActivityElevatorServiceList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 9: the elevator service records: set out from the list, end the service from its detail, report the result. */
public class ActivityElevatorServiceListTest extends AppTest {

    /**
     * Only the status changes between calls; id 61 and the elevator name stay the same, so every
     * request names the same record.
     */
    private static String record(int status) {
        return "{\"id\":61,\"elevatorName\":\"3栋1号梯\",\"communityName\":\"阳光小区\",\"communityLogo\":\"\",\"remark\":\"异响\","
                + "\"insertTime\":1700000000,\"status\":" + status + ",\"type\":1,\"handNum\":1,\"log\":["
                + "{\"label\":\"\",\"remark\":\"\",\"insertTime\":\"11-15 10:00\",\"status\":2,\"adjustment\":0,\"clean\":0}]}";
    }

    @Test
    public void changesRecordStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // The list answers the record with status 1, the detail with status 3.
        server.answer("/app/user/Elevator/getRecordList", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":[" + record(1) + "]}}");
        server.answer("/app/user/Elevator/changeRecordStatus", "{\"cn\":0,\"message\":\"已更新\",\"data\":{}}");
        server.answer("/app/user/Elevator/getOneRecord", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"record\":" + record(3) + "}}");

        ActivityElevatorServiceList.redirectToActivity(app);
        ActivityElevatorServiceList records = Robolectric.buildActivity(ActivityElevatorServiceList.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = records.findViewById(R.id.vp_elevator_service);
        assertEquals(3, pager.getAdapter().getCount());
        ListView list = page(pager);
        // The adapter counts the list's footers as items, so one record means 1 plus the footer
        // count.
        waitFor(() -> list.getAdapter().getCount() == 1 + list.getFooterViewsCount());
        // populateItems lays out the rows so getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals("3栋1号梯", ((TextView) list.getChildAt(0).findViewById(R.id.tv_elevator_item_name)).getText().toString());
        assertEquals("已出发", ((TextView) list.getChildAt(0).findViewById(R.id.tv_elevator_item_status)).getText().toString());

        // the set-out button moves the record on
        list.getChildAt(0).findViewById(R.id.lay_elevator_item_status).performClick();
        Map<String, String> changed = waitForRequest("/app/user/Elevator/changeRecordStatus");
        // The status button sends the record's id 61 and status 1.
        assertEquals("61", changed.get("id"));
        assertEquals("1", changed.get("status"));

        // the detail of a record whose service has ended leads to the result form
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityElevatorServiceDetail detail = Robolectric.buildActivity(ActivityElevatorServiceDetail.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        assertEquals("61", waitForRequest("/app/user/Elevator/getOneRecord").get("id"));
        TextView status = detail.findViewById(R.id.tv_elevator_item_status);
        waitFor(() -> "维保结束".equals(status.getText().toString()));
        detail.findViewById(R.id.lay_elevator_item_status).performClick();
        ActivityElevatorServiceFinish finish = Robolectric.buildActivity(ActivityElevatorServiceFinish.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor(() -> "3栋1号梯".equals(((TextView) finish.findViewById(R.id.tv_elevator_item_name)).getText().toString()));
        // The count before the form's commits lets the wait below tell when both commits have
        // reached the server.
        int before = server.requests("/app/user/Elevator/changeRecordStatus").size();
        finish.findViewById(R.id.lay_elevator_finish_adjust_finished).performClick();
        finish.findViewById(R.id.lay_elevator_finish_clean_not_finish).performClick();
        ((TextView) finish.findViewById(R.id.et_elevator_finish_clean_remark)).setText("下次清洁");
        // a refused change keeps the form with what was entered
        server.answer("/app/user/Elevator/changeRecordStatus", "{\"cn\":1,\"message\":\"状态已变\",\"data\":{}}");
        finish.findViewById(R.id.lay_title_commit).performClick();
        // With cn 1 the server's message becomes the toast and the form stays open with its
        // choices and remark.
        waitFor(() -> "状态已变".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(finish.isFinishing());
        server.answer("/app/user/Elevator/changeRecordStatus", "{\"cn\":0,\"message\":\"已更新\",\"data\":{}}");
        finish.findViewById(R.id.lay_title_commit).performClick();
        // More than before plus one means both the refused and the accepted commit arrived; for
        // example, before 1 needs at least 3 requests.
        waitFor(() -> server.requests("/app/user/Elevator/changeRecordStatus").size() > before + 1);
        Map<String, String> result = waitForRequest("/app/user/Elevator/changeRecordStatus");
        assertEquals("3", result.get("status"));
        // Adjustment finished goes as 1, cleaning not finished as 0, with the remark typed for
        // cleaning.
        assertEquals("1", result.get("adjustment"));
        assertEquals("0", result.get("clean"));
        assertEquals("下次清洁", result.get("cleanRemark"));
        assertTrue(finish.isFinishing());
    }

    /** The list of the first page (the fragments tag their lists with the page index). */
    private static ListView page(ViewPager pager) {
        // Only pages the pager has attached as children are searched; if none has a list tagged 0,
        // the test fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.lv_elevator_service);
            if (list != null && Integer.valueOf(0).equals(list.getTag())) {
                return list;
            }
        }
        throw new AssertionError("no first page");
    }
}
