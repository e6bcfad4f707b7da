/*
 * Checks the nearby merchant list and a merchant's detail screen. The list request must carry the
 * category passed to redirectToActivity. A location fix set on the location client is stored in
 * preferences and sent as a coordinate on refresh. On the detail screen, the call and map rows
 * start dial and view intents built from the merchant's answer. Server answers are registered
 * before the screen that requests them.
 */
package com.drasavia.yunlehui.coupons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityNearbyDetail;
import com.drasavia.yunlehui.activity.ActivityNearbyList;
import com.drasavia.yunlehui.tools.SPUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityNearbyListTest extends AppTest {

    @Test
    public void merchantsNearTheLocationWithDetailsCallAndMap() {
        // The fix is set before the list starts, so the location the screen asks for is this GPS
        // fix at longitude 120.5, latitude 30.25.
        BDLocation fix = new BDLocation();
        fix.setLocType(BDLocation.TypeGpsLocation);
        fix.setLongitude(120.5);
        fix.setLatitude(30.25);
        fix.setCity("杭州市");
        LocationClient.setFix(fix);
        server.answer("/app/communitys/get-nearby", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"merchantId\":12,\"name\":\"小区便利店\",\"logo\":\"\",\"desc\":\"日用百货\",\"distance\":\"120m\"}]}}");
        // Started from the application context; the request below must carry categoryId 3.
        ActivityNearbyList.redirectToActivity(RuntimeEnvironment.getApplication(), "周边", 3);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityNearbyList list = Robolectric.buildActivity(ActivityNearbyList.class, intent).setup().get();
        assertEquals("3", waitForRequest("/app/communitys/get-nearby").get("categoryId"));
        // the screen asked for a fix; a refresh asks with it
        waitFor(() -> SPUtils.getInstance().getFloat("location_longitude", 0) == 120.5f);
        // The refresh happens after the fix is stored, so the second request carries the
        // coordinate as "longitude,latitude", here "120.5,30.25".
        list.onRefresh();
        waitFor(() -> server.requests("/app/communitys/get-nearby").size() == 2);
        assertEquals("120.5,30.25", server.requests("/app/communitys/get-nearby").get(1).fields.get("coordinate"));
        ListView lv = list.findViewById(R.id.lv_nearby_list);
        waitFor(() -> {
            // Each poll advances the main looper by 1.5 seconds so that posted or delayed work can
            // run before the adapter is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return lv.getAdapter().getCount() > 0;
        });
        shadowOf(lv).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityNearbyDetail.class.getName(), next.getComponent().getClassName());

        server.answer("/app/merchants/get-details", "{\"cn\":0,\"message\":\"\",\"data\":{\"merchant\":{\"merchantId\":12,"
                + "\"name\":\"小区便利店\",\"contactWay\":\"057188886666\",\"address\":\"文三路1号\","
                + "\"coordinate\":{\"x\":120.51,\"y\":30.26},\"locationUrl\":\"https://map.example/marker?id=12\"},\"newCoupons\":[]}}");
        ActivityNearbyDetail detail = Robolectric.buildActivity(ActivityNearbyDetail.class, next).setup().get();
        // The detail screen requests merchant 12, taken from the clicked row.
        assertEquals("12", waitForRequest("/app/merchants/get-details").get("merchantId"));
        waitFor(() -> "小区便利店".equals(((TextView) detail.findViewById(R.id.tv_nearby_detail_name)).getText().toString()));

        detail.findViewById(R.id.lay_nearby_detail_call).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is "tel:" followed by contactWay from the answer.
        assertEquals("tel:057188886666", dial.getDataString());
        detail.findViewById(R.id.lay_nearby_detail_location).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map row opens locationUrl from the answer exactly as given.
        assertEquals("https://map.example/marker?id=12", map.getDataString());
    }
}
