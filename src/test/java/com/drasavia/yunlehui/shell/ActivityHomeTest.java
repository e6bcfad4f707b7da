/*
 * Drives the home screen with a stored user and canned answers for the user, garden, service list
 * and notice count. It checks the requests home makes, the service modules and tabs it shows and
 * which screen each tap starts. login stores the user and answers get-info with the same garden
 * id. answerGarden supplies what the two tests with garden 1 need. With garden id 0 no garden
 * answers are registered, and home shows its join prompt instead.
 */
package com.drasavia.yunlehui.shell;

import static com.drasavia.yunlehui.shell.ShellViews.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityChooseGarden;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivitySetting;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Home: loads the user, garden, keys, start ad and notices; the tabs show their pages; no garden leads to choosing one. */
public class ActivityHomeTest extends AppTest {

    /**
     * %d takes the garden id, so the user the server returns matches the one stored by login.
     */
    private static final String USER = "{\"id\":5,\"nickname\":\"小红\",\"phone\":\"13800000005\",\"communityId\":%d,\"communityName\":\"阳光花园\"}";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void login(int gardenId) {
        ItemUser user = new ItemUser();
        user.id = 5;
        user.name = "小红";
        user.phone = "13800000005";
        user.sess = "sess-5";
        user.gardenId = gardenId;
        SPUtils.getInstance().saveCurrentUser(user);
        // Registered inside login so the server's user always carries the same garden id as the
        // stored one.
        server.answer("/app/users/get-info", "{\"cn\":0,\"message\":\"\",\"data\":" + String.format(USER, gardenId) + "}");
    }

    private void answerGarden() {
        // The garden's flags name five page types, one for each part of home.
        server.answer("/app/communitys/get-info", "{\"cn\":0,\"message\":\"\",\"data\":{\"community\":{\"id\":1,\"name\":\"阳光花园\","
                + "\"desc\":\"幸福路1号\",\"menuColor\":\"\",\"flags\":[{\"type\":\"servicePage\"},{\"type\":\"circlePage\"},"
                + "{\"type\":\"scanPage\"},{\"type\":\"nearbyPage\"},{\"type\":\"myselfPage\"}],\"activeTime\":{\"startTime\":0,\"endTime\":0}}}}");
        // One service group with two modules; tapping the first, of type CouponsMODULE, is
        // expected to open the coupon list.
        server.answer("/app/community/service/get-lists", "{\"cn\":0,\"message\":\"\",\"data\":{\"headData\":{},"
                + "\"list\":[{\"name\":\"便民服务\",\"homeType\":0,\"list\":[{\"id\":1,\"name\":\"优惠券\",\"type\":\"CouponsMODULE\"},"
                + "{\"id\":2,\"name\":\"社区资讯\",\"type\":\"InfoMODULE\",\"merchantId\":1,\"merchantServiceId\":2}]}]}}");
        // A notice total of 2 is what the unread flag on the mine tab is expected to show for.
        server.answer("/app/users/get-notice-count", "{\"cn\":0,\"message\":\"\",\"data\":{\"up\":{\"upCount\":0},\"notice\":{\"total\":2}}}");
    }

    private String nextScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeLoadsItsDataAndServeModulesOpenTheirScreens() {
        login(1);
        answerGarden();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        waitForRequest("/app/users/get-info");
        // Of the five startup requests each must be sent, and the garden request carries the
        // stored garden id 1.
        assertEquals("1", waitForRequest("/app/communitys/get-info").get("communityId"));
        waitForRequest("/app/users/get-my-keychain");
        waitForRequest("/app/transit/get-start");
        waitForRequest("/app/users/get-notice-count");
        View root = home.getWindow().getDecorView();
        waitFor(() -> findText(root, "优惠券") != null);
        assertNotNull(findText(root, "社区资讯"));
        // With 2 notices the mine tab's unread flag is visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_home_tab_mine_unread_flag).getVisibility());
        ((View) findText(root, "优惠券").getParent()).performClick();
        assertEquals(ActivityCouponList.class.getName(), nextScreen());
    }

    @Test
    public void circleNearbyAndMineTabsShowTheirPages() {
        login(1);
        answerGarden();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        View root = home.getWindow().getDecorView();
        waitFor(() -> findText(root, "优惠券") != null);
        home.findViewById(R.id.lay_home_tab_circle).performClick();
        // The circle tab only has to send its list request; no answer is registered for it.
        waitForRequest("/app/community/circles/get-list");
        // The category answer is registered just before the nearby tab is tapped, and 超市 from its
        // list is the text the page is expected to show.
        server.answer("/app/community/nearby/get-categroy", "{\"cn\":0,\"message\":\"\",\"data\":{\"nearby\":[{\"name\":\"分类\","
                + "\"type\":\"HouseMenuMODULE\",\"list\":[{\"id\":1,\"name\":\"美食\"},{\"id\":2,\"name\":\"超市\"}]}]}}");
        home.findViewById(R.id.lay_home_tab_nearby).performClick();
        waitForRequest("/app/communitys/get-nearby");
        waitFor(() -> findText(root, "超市") != null);
        home.findViewById(R.id.lay_home_tab_mine).performClick();
        // The mine tab shows the stored nickname.
        waitFor(() -> findText(root, "小红") != null);
        home.findViewById(R.id.lay_mine_setting).performClick();
        assertEquals(ActivitySetting.class.getName(), nextScreen());
    }

    @Test
    public void withoutAGardenHomeLeadsToChoosingOne() {
        login(0);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        View root = home.getWindow().getDecorView();
        // With garden id 0, home shows the join prompt instead of services.
        waitFor(() -> findText(root, "加入小区后，才能使用社区服务哦") != null);
        home.findViewById(R.id.btn_home_no_garden_join).performClick();
        assertEquals(ActivityChooseGarden.class.getName(), nextScreen());
    }
}
