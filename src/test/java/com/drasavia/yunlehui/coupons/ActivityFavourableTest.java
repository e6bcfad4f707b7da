/*
 * Covers a merchant's offer flow and the user's own offers. The flow runs from the offer list for
 * one merchant service, to its detail before and after taking it, to the code screen that confirms
 * use, and finally to the grouped list of the user's offers. Server answers are registered before
 * the screen or click that requests them. A later answer on the same path replaces the earlier
 * one, which is how the detail screen sees the offer change from untaken to taken. The visibility
 * of the take and use buttons is the state checked between steps.
 */
package com.drasavia.yunlehui.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityFavourable;
import com.drasavia.yunlehui.activity.ActivityFavourableDetail;
import com.drasavia.yunlehui.activity.ActivityMyFavourable;
import com.drasavia.yunlehui.activity.ActivityUseFavourable;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityFavourableTest extends AppTest {
    /**
     * Shared offer fields: receivedCount 3 is what the detail shows as the taken count, and
     * merchantServiceId 6 is what the take request must send.
     */
    private static final String OFFER = "\"cover\":\"\",\"discount\":\"8折\",\"couponType\":\"折扣券\",\"title\":\"云乐汇超市\","
            + "\"count\":10,\"content\":\"全场商品八折\",\"merchantId\":5,\"merchantServiceId\":6,\"status\":1,"
            + "\"receivedCount\":3,\"overdueTime\":1767139200";

    /**
     * Reads a TextView's text as a String; casting fails if the id belongs to another kind of
     * view, and getText throws NullPointerException if the id is not found.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aMerchantsOfferIsShownTakenAndUsed() {
        server.answer("/app/merchant/service/coupons/get-coupons-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"couponsData\":["
                + "{\"id\":1,\"detailedId\":0,\"detailedStatus\":0,\"insertTime\":1700000000," + OFFER + "}]}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFavourable.class)
                .putExtra("merchantId", 5).putExtra("merchantServiceId", 6);
        ActivityFavourable list = Robolectric.buildActivity(ActivityFavourable.class, intent).setup().get();
        // Holds the fields the list request sent, so the merchant id taken from the intent can be
        // checked.
        Map<String, String> sent = waitForRequest("/app/merchant/service/coupons/get-coupons-list");
        assertEquals("5", sent.get("merchantId"));
        ListView lv = list.findViewById(R.id.lv_favourable_content);
        // The adapter may still be unset right after setup, so null is checked before the count.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Lays out the list's rows so that getChildAt(0) returns a real row view; until then the
        // list has no children to inspect.
        shadowOf(lv).populateItems();
        assertEquals("云乐汇超市", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_item_favourable_place)).getText().toString());

        // the offer's detail, not yet taken
        server.answer("/app/merchant/service/coupons/get-coupons-one", "{\"cn\":0,\"message\":\"\",\"data\":{\"couponsData\":"
                + "{\"couponsId\":1,\"detailedId\":0,\"detailedStatus\":0," + OFFER + "}}}");
        shadowOf(lv).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityFavourableDetail detail = Robolectric.buildActivity(ActivityFavourableDetail.class, next).setup().get();
        // The detail screen requests couponsId 1, the id of the clicked list item.
        assertEquals("1", waitForRequest("/app/merchant/service/coupons/get-coupons-one").get("couponsId"));
        waitFor(() -> "全场商品八折".equals(text(detail, R.id.tv_favourable_detail_content)));
        // The count text is built from receivedCount 3 in the answer.
        assertEquals("已领取 3 张", text(detail, R.id.tv_favourable_detail_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_favourable_detail_take).getVisibility());

        // take it: the offer comes back taken and can be used
        server.answer("/app/merchant/service/coupons/receive-coupons", "{\"cn\":0,\"message\":\"领取成功\",\"data\":{}}");
        // Registered before the click so the reload after taking returns detailedId 9,
        // detailedStatus 1 and a count of 4; the test then expects the take button gone and the
        // use button shown.
        server.answer("/app/merchant/service/coupons/get-coupons-one", "{\"cn\":0,\"message\":\"\",\"data\":{\"couponsData\":"
                + "{\"couponsId\":1,\"detailedId\":9,\"detailedStatus\":1," + OFFER.replace("\"receivedCount\":3", "\"receivedCount\":4") + "}}}");
        detail.findViewById(R.id.tv_favourable_detail_take).performClick();
        // The take request must send merchantServiceId 6, the value carried in the offer data.
        assertEquals("6", waitForRequest("/app/merchant/service/coupons/receive-coupons").get("merchantServiceId"));
        waitFor(() -> detail.findViewById(R.id.tv_favourable_detail_use).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_favourable_detail_take).getVisibility());

        // use it: the code screen confirms with the merchant
        detail.findViewById(R.id.tv_favourable_detail_use).performClick();
        // The use screen is built from the intent started by the use click and shows the discount
        // field as its amount.
        ActivityUseFavourable use = Robolectric.buildActivity(ActivityUseFavourable.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("8折", text(use, R.id.tv_use_favourable_money));
        server.answer("/app/merchant/service/coupons/use-coupons-q-r-code", "{\"cn\":0,\"message\":\"验证成功\",\"data\":{}}");
        use.findViewById(R.id.lay_use_favourable_state).performClick();
        // Confirmation sends detailedId 9, the id the taken offer came back with, not the offer id
        // 1.
        assertEquals("9", waitForRequest("/app/merchant/service/coupons/use-coupons-q-r-code").get("detailedId"));
        waitFor(() -> "已验证".equals(text(use, R.id.tv_use_favourable_state)));
    }

    @Test
    public void myOffersAreListedAndOpenToBeUsed() {
        // The answer groups offers into notUsed, used and invalid; the invalid group is empty.
        server.answer("/app/users/get-coupons-lists", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":{"
                + "\"notUsed\":[{\"couponsId\":1,\"merchantId\":5,\"serviceId\":6,\"detailedId\":9,\"title\":\"云乐汇超市\",\"discount\":\"8折\",\"status\":1}],"
                + "\"used\":[{\"couponsId\":2,\"merchantId\":5,\"serviceId\":6,\"detailedId\":8,\"title\":\"洗车店\",\"discount\":\"5元\",\"status\":2}],"
                + "\"invalid\":[]}}}");
        ActivityMyFavourable mine = Robolectric.buildActivity(ActivityMyFavourable.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMyFavourable.class)).setup().get();
        ListView lv = mine.findViewById(R.id.lv_myfavourable_content);
        // the used one comes after a title row
        waitFor(() -> lv.getAdapter().getCount() == 4);
        shadowOf(lv).performItemClick(0);
        Intent next = shadowOf(mine).getNextStartedActivity();
        assertEquals(ActivityFavourableDetail.class.getName(), next.getComponent().getClassName());

        server.answer("/app/merchant/service/coupons/get-coupons-one", "{\"cn\":0,\"message\":\"\",\"data\":{\"couponsData\":"
                + "{\"couponsId\":1,\"detailedId\":9,\"detailedStatus\":1," + OFFER + "}}}");
        ActivityFavourableDetail detail = Robolectric.buildActivity(ActivityFavourableDetail.class, next).setup().get();
        // A detail opened from the user's list is requested by detailedId 9, the taken offer's id.
        assertEquals("9", waitForRequest("/app/merchant/service/coupons/get-coupons-one").get("detailedId"));
        waitFor(() -> detail.findViewById(R.id.tv_favourable_detail_use).getVisibility() == View.VISIBLE);
        // Checks only for "not VISIBLE", so the take button may be either GONE or INVISIBLE.
        assertTrue(detail.findViewById(R.id.tv_favourable_detail_take).getVisibility() != View.VISIBLE);
    }
}
