/*
 * Checks the health data screens for a family member and for the user. It covers which sections
 * show, the blood pressure and blood sugar history lists, and the chart URLs loaded in each page's
 * web view. Each chart URL ends in the member id, or 0 for the user. A plain FragmentActivity
 * hosts the redirects so started intents can be read from its shadow. A second test puts a blood
 * pressure answer in the database cache and expects the list to fill from it even though the
 * server gives no answer for that path.
 */
package com.drasavia.yunlehui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.health.activity.ActivityHealthData;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodPressure;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataBloodSugar;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataHeartRate;
import com.drasavia.yunlehui.health.activity.ActivityHealthDataSteps;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityHealthDataTest extends AppTest {

    /**
     * Two days holding three readings in all; the 150/95 reading with status 1 is the one checked
     * as abnormal.
     */
    private static final String BLOOD_PRESSURE = "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
            + "{\"date\":\"11月14日\",\"list\":[{\"time\":\"08:00\",\"sbp\":120,\"dbp\":80,\"heartRate\":70,\"status\":0},"
            + "{\"time\":\"20:00\",\"sbp\":150,\"dbp\":95,\"heartRate\":90,\"status\":1}]},"
            + "{\"date\":\"11月13日\",\"list\":[{\"time\":\"09:00\",\"sbp\":118,\"dbp\":78,\"heartRate\":66,\"status\":0}]}]}}";
    private static final String BLOOD_SUGAR = "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
            + "{\"date\":\"11月14日\",\"list\":[{\"time\":\"07:00\",\"bloodSugar\":5.4,\"status\":0,\"measureTime\":\"空腹\"}]}]}}";

    /**
     * Id 7 is what appears in the member's requests, chart URLs and cache key.
     */
    private static ItemHealthPerson person() {
        ItemHealthPerson person = new ItemHealthPerson();
        person.id = 7;
        person.name = "张三";
        return person;
    }

    /**
     * Asserts that the last started intent targets the given class, then builds that activity; it
     * fails with a NullPointerException if nothing was started.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The url the chart page's web view was asked to load. */
    private static String chartUrl(View view) {
        // Searches the view tree depth first and returns the last loaded URL of the first web view
        // in child order, or null if there is none.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String url = chartUrl(((ViewGroup) view).getChildAt(i));
                if (url != null) return url;
            }
        }
        return null;
    }

    /**
     * Footers are subtracted so the count covers only data rows.
     */
    private static int rows(Activity activity) {
        ListView lv = (ListView) activity.findViewById(R.id.lv_health_data_content);
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    @Test
    public void historyListsAndChartsOfAMemberAndOfMine() {
        server.answer("/app/user/health/get-blood-pressure-statistics-list", BLOOD_PRESSURE);
        server.answer("/app/user/health/get-blood-sugar-page-statistics-list", BLOOD_SUGAR);
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // a member's data: blood pressure and blood sugar
        ActivityHealthData.redirectToActivityPerson(host, person());
        ActivityHealthData data = next(host, ActivityHealthData.class);
        assertEquals(View.GONE, data.findViewById(R.id.lay_health_data_mine).getVisibility());
        data.findViewById(R.id.lay_health_data_blood_pressure).performClick();
        ActivityHealthDataBloodPressure bp = next(data, ActivityHealthDataBloodPressure.class);
        assertEquals("7", waitForRequest("/app/user/health/get-blood-pressure-statistics-list").get("healthUserId"));
        // Three rows match the three readings across both days, so the test expects no rows for
        // the dates themselves.
        waitFor(() -> rows(bp) == 3);
        ListView lv = (ListView) bp.findViewById(R.id.lv_health_data_content);
        // Renders the second reading directly through the adapter, with no layout pass; its
        // systolic value is 150 and status 1 is expected to show as abnormal.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("150", ((TextView) row.findViewById(R.id.tv_health_data_bp_sbp)).getText().toString());
        assertEquals("异常", ((TextView) row.findViewById(R.id.tv_health_data_bp_status)).getText().toString());
        // The member's blood pressure chart URL ends with id 7 followed by 1.
        assertTrue(chartUrl(bp.findViewById(R.id.lay_health_data_chart)).endsWith("/app/page/user/health/blood-pressure-page/7/1"));

        data.findViewById(R.id.lay_health_data_blood_sugar).performClick();
        ActivityHealthDataBloodSugar bs = next(data, ActivityHealthDataBloodSugar.class);
        waitFor(() -> rows(bs) == 1);
        // The blood sugar chart URL ends with id 7 alone.
        assertTrue(chartUrl(bs.findViewById(R.id.lay_health_data_chart)).endsWith("/app/page/user/health/blood-sugar-page/7"));

        // my data: steps and heart rate
        ActivityHealthData.redirectToActivityMine(host);
        ActivityHealthData mine = next(host, ActivityHealthData.class);
        assertEquals(View.GONE, mine.findViewById(R.id.lay_health_data_person).getVisibility());
        mine.findViewById(R.id.lay_health_data_steps).performClick();
        ActivityHealthDataSteps steps = next(mine, ActivityHealthDataSteps.class);
        // The user's own chart pages end with 0 in place of a member id.
        assertTrue(chartUrl(steps.findViewById(R.id.lay_health_data_chart)).endsWith("/app/page/user/health/step-page/0"));
        mine.findViewById(R.id.lay_health_data_heart_rate).performClick();
        ActivityHealthDataHeartRate hr = next(mine, ActivityHealthDataHeartRate.class);
        assertTrue(chartUrl(hr.findViewById(R.id.lay_health_data_chart)).endsWith("/app/page/user/health/heart-rate-page/0"));
    }

    @Test
    public void bloodPressureHistoryShowsTheSavedListBeforeTheServerAnswers() {
        // the list saved by an earlier visit; this time the server does not answer the list
        DBCacheUtils.getInstance().saveData("blood_pressure_list_data7", BLOOD_PRESSURE);
        // The cache key is the list prefix followed by member id 7; because the list path gets no
        // server answer here, any rows must come from that saved entry.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHealthDataBloodPressure.redirectToActivity(host, person());
        ActivityHealthDataBloodPressure bp = next(host, ActivityHealthDataBloodPressure.class);
        // The same three rows are expected from the cached answer as from the server.
        waitFor(() -> rows(bp) == 3);
    }
}
