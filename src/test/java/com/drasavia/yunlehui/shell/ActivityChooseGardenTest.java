/*
 * Drives the garden-choosing, city-choosing and garden-settings screens in Robolectric against the
 * test server inherited from AppTest, checking the requests they send and what they store through
 * SPUtils. Each test first seeds shared state (a stored user, city or garden, or a location fix)
 * and registers canned JSON answers. It then builds the screen with open, acts on its views and
 * waits for the request or stored value that should follow. The fix given to LocationClient is
 * static, so noFix clears it after every test.
 */
package com.drasavia.yunlehui.shell;

import static com.drasavia.yunlehui.shell.ShellViews.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityChooseCity;
import com.drasavia.yunlehui.activity.ActivityChooseGarden;
import com.drasavia.yunlehui.activity.ActivitySettingGarden;
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** Garden and city: choosing a city (with the location fix), joining a garden, leaving it from the settings. */
public class ActivityChooseGardenTest extends AppTest {

    /**
     * Runs after each test because the fix handed to LocationClient outlives the test; without
     * this, a later test would still see the Hangzhou fix set in
     * cityComesFromTheLocationAndTheList.
     */
    @After
    public void noFix() {
        LocationClient.setFix(null);
    }

    /**
     * Stores a logged-in user whose gardenId decides the garden state: login(0) stands for a user
     * who has not joined a garden, login(1) for one who belongs to garden 1.
     */
    private static void login(int gardenId) {
        ItemUser user = new ItemUser();
        user.id = 6;
        user.phone = "13800000006";
        user.sess = "sess-6";
        user.gardenId = gardenId;
        SPUtils.getInstance().saveCurrentUser(user);
    }

    /**
     * Builds the screen from an explicit intent for its own class and runs setup, so create, start
     * and resume have all happened before the test touches its views.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void joiningAGardenStoresItAndCloses() {
        login(0);
        // The stored city is what the list request sends as cityName, as the assertion right after
        // opening checks.
        SPUtils.getInstance().putString("location_city", "杭州市");
        // Two gardens are listed and the test taps the second, so the communityId 2 sent on
        // joining can only come from the tapped row and not from the first one.
        server.answer("/app/communitys/get-list-info", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"id\":1,\"name\":\"阳光花园\",\"desc\":\"幸福路1号\",\"distance\":\"1.2km\"},"
                + "{\"id\":2,\"name\":\"明月小区\",\"desc\":\"明月路8号\",\"distance\":\"3.5km\"}]}}");
        // The join answer carries both the updated user and the full community, which is where the
        // stored garden_id 2 and the current garden's name come from.
        server.answer("/app/users/join-community", "{\"cn\":0,\"message\":\"加入成功\",\"data\":{"
                + "\"data\":{\"id\":6,\"phone\":\"13800000006\",\"communityId\":2,\"communityName\":\"明月小区\"},"
                + "\"community\":{\"id\":2,\"name\":\"明月小区\",\"desc\":\"明月路8号\",\"flags\":[{\"type\":\"servicePage\"}],"
                + "\"activeTime\":{\"startTime\":0,\"endTime\":0}}}}");
        ActivityChooseGarden choose = open(ActivityChooseGarden.class);
        assertEquals("杭州市", waitForRequest("/app/communitys/get-list-info").get("cityName"));
        ListView list = choose.findViewById(R.id.lv_choose_garden);
        waitFor(() -> findText(list, "明月小区") != null);
        // The matched text sits two levels below the row, and performItemClick needs the row view
        // itself to look up its position.
        View row = (View) findText(list, "明月小区").getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals("2", waitForRequest("/app/users/join-community").get("communityId"));
        waitFor(() -> SPUtils.getInstance().getInt("garden_id", 0) == 2);
        // Moves the main looper 1.5 seconds of fake time forward, because the screen is expected
        // to have closed only within that time after the join.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(choose.isFinishing());
        assertEquals("明月小区", SPUtils.getInstance().getCurrentGarden().name);
    }

    @Test
    public void cityComesFromTheLocationAndTheList() {
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeNetWorkLocation);
        fix.setCity("杭州市");
        LocationClient.setFix(fix);
        // Builds the city map keyed by the letters a to z, giving "a":[{"name":"安庆市"}],"b":[],...
        // with only a and h holding a city; the first entry gets no leading comma so the JSON
        // stays valid.
        StringBuilder letters = new StringBuilder();
        for (char c = 'a'; c <= 'z'; c++) {
            letters.append(c == 'a' ? "" : ",").append('"').append(c).append("\":")
                    .append(c == 'a' ? "[{\"name\":\"安庆市\"}]" : c == 'h' ? "[{\"name\":\"杭州市\"}]" : "[]");
        }
        server.answer("/app/communitys/get-some-city", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":{" + letters + "}}}");
        ActivityChooseCity choose = open(ActivityChooseCity.class);
        waitFor(() -> "杭州市".equals(((TextView) choose.findViewById(R.id.tv_item_current_city_name)).getText().toString()));
        ListView list = choose.findViewById(R.id.lv_choose_city);
        waitFor(() -> findText(list, "安庆市") != null);
        // Here the text's direct parent is the row, one level less than in the garden list.
        View row = (View) findText(list, "安庆市").getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The chosen city is stored under user_city, a key separate from the location_city used by
        // the garden list.
        assertEquals("安庆市", SPUtils.getInstance().getString("user_city", ""));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void leavingTheGardenFromTheSettings() {
        login(1);
        ItemGarden garden = new ItemGarden();
        garden.id = 1;
        garden.name = "阳光花园";
        garden.address = "幸福路1号";
        // The stored garden lets the settings screen show its name, checked right after opening.
        SPUtils.getInstance().saveCurrentGarden(garden);
        server.answer("/app/communitys/get-info", "{\"cn\":0,\"message\":\"\",\"data\":{\"community\":{\"id\":1,"
                + "\"name\":\"阳光花园\",\"desc\":\"幸福路1号\",\"flags\":[],\"activeTime\":{}}}}");
        server.answer("/app/users/remove-community", "{\"cn\":0,\"message\":\"已退出小区\",\"data\":{}}");
        ActivitySettingGarden setting = open(ActivitySettingGarden.class);
        assertEquals("阳光花园", ((TextView) setting.findViewById(R.id.tv_setting_garden_name)).getText().toString());
        setting.findViewById(R.id.tv_setting_garden_quit).performClick();
        Map<String, String> request = waitForRequest("/app/users/remove-community");
        // The leave request carries the stored user's sess.
        assertEquals("sess-6", request.get("sess"));
        waitFor(() -> setting.findViewById(R.id.lay_setting_garden_no_garden).getVisibility() == View.VISIBLE);
        // Leaving resets garden_id to 0; the default of -1 tells a cleared value apart from a
        // missing one.
        assertEquals(0, SPUtils.getInstance().getInt("garden_id", -1));
    }
}
