/*
 * Drives the notice list and the coin record for a user stored before each test, using canned
 * answers from the test server. The notice test checks that an unread notice shows in bold.
 * Tapping it must send read-notice with its id and start the screen its type names, and the title
 * must turn normal afterwards. The coin test checks that the total and each record are shown and
 * that the total is stored.
 */
package com.drasavia.yunlehui.shell;

import static com.drasavia.yunlehui.shell.ShellViews.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCoinRecord;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.activity.ActivityNotifyList;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Notices (read marks) and the coin record. */
public class ActivityNotifyListTest extends AppTest {

    private Application app;

    /**
     * Both screens need a logged-in user, so one is stored before every test.
     */
    @Before
    public void login() {
        app = RuntimeEnvironment.getApplication();
        ItemUser user = new ItemUser();
        user.id = 2;
        user.phone = "13800000002";
        user.sess = "sess-2";
        SPUtils.getInstance().saveCurrentUser(user);
    }

    @Test
    public void tappedNoticeIsMarkedReadAndOpensItsScreen() {
        // Two notices: 31 is unread (isRead 0) with type CouponsMODULE, 30 is read with a link in
        // args; only the first is tapped.
        server.answer("/app/users/get-notice-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"id\":31,\"type\":\"CouponsMODULE\",\"title\":\"新的优惠券\",\"content\":\"满100减10\",\"insertTime\":1500000000,\"isRead\":0},"
                + "{\"id\":30,\"type\":\"LinkMODULE\",\"title\":\"停水通知\",\"content\":\"\",\"insertTime\":1490000000,\"isRead\":1,"
                + "\"args\":{\"link\":\"http://notice.example/30\"}}]}}");
        ActivityNotifyList notices = Robolectric.buildActivity(ActivityNotifyList.class,
                new Intent(app, ActivityNotifyList.class)).setup().get();
        ListView list = notices.findViewById(R.id.lv_notify_list);
        waitFor(() -> findText(list, "新的优惠券") != null);
        assertNotNull(findText(list, "满100减10"));
        TextView title = findText(list, "新的优惠券");
        // An unread notice's title is shown bold.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // The title sits three levels below the row that performItemClick needs.
        View row = (View) title.getParent().getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Tapping sends read-notice with the tapped notice's id, 31.
        assertEquals("31", waitForRequest("/app/users/read-notice").get("noticeId"));
        // The notice type CouponsMODULE leads to the coupon list.
        assertEquals(ActivityCouponList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Looks the title up again on each check, so a redrawn row is seen too, and waits until it
        // is no longer bold.
        waitFor(() -> findText(list, "新的优惠券") != null && findText(list, "新的优惠券").getTypeface().getStyle() == Typeface.NORMAL);
    }

    @Test
    public void coinRecordShowsTheAmountAndEachRecord() {
        // The answer gives a total of 120 and two records, each with its origin name, amount and
        // time.
        server.answer("/app/users/get-gold-record", "{\"cn\":0,\"message\":\"\",\"data\":{\"coinAmount\":120,"
                + "\"coinRecords\":{\"list\":[{\"originName\":\"每日签到\",\"gold\":5,\"useTime\":1500000000},"
                + "{\"originName\":\"发布动态\",\"gold\":10,\"useTime\":1500000100}]}}}");
        ActivityCoinRecord coins = Robolectric.buildActivity(ActivityCoinRecord.class,
                new Intent(app, ActivityCoinRecord.class)).setup().get();
        waitForRequest("/app/users/get-gold-record");
        View root = coins.getWindow().getDecorView();
        waitFor(() -> findText(root, "每日签到") != null);
        assertNotNull(findText(root, "发布动态"));
        assertEquals("120", ((TextView) root.findViewById(R.id.tv_coin_record_header_amount)).getText().toString());
        // The total is also stored under user_coin.
        assertEquals(120, SPUtils.getInstance().getInt("user_coin", 0));
    }
}
