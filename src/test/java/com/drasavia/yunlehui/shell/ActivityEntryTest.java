/*
 * Checks where the launcher routes at start from shared state: the guide version stored in
 * SPUtils, a stored user with a sess, and a start ad cached in DBCacheUtils with its time window.
 * launch builds the launcher, lets 300 ms of fake time pass and reads the next started activity.
 * It can be called more than once in a test, each call seeing the state the previous one left.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntry;
import com.drasavia.yunlehui.activity.ActivityEntryAd;
import com.drasavia.yunlehui.activity.ActivityEntryGuide;
import com.drasavia.yunlehui.activity.ActivityEntryLoginOrRegister;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemEntryAd;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Launch routing: guide on the first start, start ad inside its window, login without a session, home with one. */
public class ActivityEntryTest extends AppTest {

    private Application app;

    /**
     * Grants location and storage permissions before each test so the launcher runs with them
     * already given.
     */
    @Before
    public void allowPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the launcher and returns the screen it goes to after its short stay. */
    private Intent launch() {
        Robolectric.buildActivity(ActivityEntry.class).setup();
        // 300 ms of fake time lets the launcher's short stay end and the next screen start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(app).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private void guideSeen() {
        // Marks the current guide version as seen, which is the state that skips the guide.
        SPUtils.getInstance().putInt(ActivityEntry.SP_GUIDE_VERSION, Constants.GUIDE_PAGE_VERSION);
    }

    @Test
    public void firstStartShowsTheGuideOnlyOnce() {
        assertEquals(ActivityEntryGuide.class.getName(), screen(launch()));
        // The second launch in the same test finds the guide already marked by the first and, with
        // no user stored, goes to login-or-register.
        assertEquals(ActivityEntryLoginOrRegister.class.getName(), screen(launch()));
    }

    @Test
    public void storedSessionGoesHome() {
        guideSeen();
        ItemUser user = new ItemUser();
        user.id = 7;
        user.phone = "13800000000";
        user.sess = "sess-7";
        SPUtils.getInstance().saveCurrentUser(user);
        assertEquals(ActivityHome.class.getName(), screen(launch()));
    }

    @Test
    public void cachedStartAdShowsOnlyInsideItsTimeWindow() {
        guideSeen();
        // Seconds, because the ad's window is given in seconds; the first window, now-7200 to
        // now-3600, ended an hour ago.
        long now = System.currentTimeMillis() / 1000;
        DBCacheUtils.getInstance().saveData(ItemEntryAd.DB_CACHE_KEY, ad(now - 7200, now - 3600));
        // An ad whose window has passed is skipped and the launcher routes as if there were none.
        assertEquals(ActivityEntryLoginOrRegister.class.getName(), screen(launch()));

        // A window from an hour ago to an hour ahead contains now, so the ad screen is chosen.
        DBCacheUtils.getInstance().saveData(ItemEntryAd.DB_CACHE_KEY, ad(now - 3600, now + 3600));
        Intent adIntent = launch();
        assertEquals(ActivityEntryAd.class.getName(), screen(adIntent));
        ActivityEntryAd ad = Robolectric.buildActivity(ActivityEntryAd.class, adIntent).setup().get();
        TextView skip = ad.findViewById(R.id.tv_entry_ad_skip_time);
        // The skip label starts from 5.
        assertEquals("跳过 5", skip.getText().toString());
        skip.performClick();
        // Runs the work the skip click posted, so the next screen has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityEntryLoginOrRegister.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
    }

    /**
     * Builds a cached ad answer whose list is a single object, with an empty imgUrl and the given
     * window.
     */
    private static String ad(long start, long end) {
        return "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":{\"id\":1,\"imgUrl\":\"\",\"address\":\"http://ad.example/\","
                + "\"activeTime\":{\"startTime\":" + start + ",\"endTime\":" + end + "}}}}";
    }
}
