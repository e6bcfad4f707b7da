/*
 * Drives the coupon screens end to end against the stubbed server. It covers the unused list, the
 * used and invalid list, a user's own coupon shown with its code and QR image, receiving a
 * merchant's coupon, and a merchant checking a scanned one. Each step registers the server's
 * answer before building the activity that sends the request. It then waits for the request and
 * for the views to reflect the answer. Intents started by one screen's clicks are handed to
 * Robolectric to build the next screen, so the steps rely on the order in which screens start.
 */
package com.drasavia.yunlehui.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCouponCheck;
import com.drasavia.yunlehui.activity.ActivityCouponDetail;
import com.drasavia.yunlehui.activity.ActivityCouponDisableList;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.entity.ItemCoupon;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActivityCouponListTest extends AppTest {
    /**
     * Holds the fields shared by list entries, without braces, so each list answer wraps it with
     * its own id, title and status.
     */
    private static final String COUPON = "\"couponId\":3,\"merchantId\":5,\"merchantName\":\"小区便利店\",\"merchantLogo\":\"\","
            + "\"startTime\":1700000000,\"endTime\":1800000000,\"useType\":0";
    /**
     * A format string in which %d is the user coupon id and %s the password; the receive step
     * passes 0 and an empty password because no coupon is owned yet.
     */
    private static final String DETAIL = "{\"coupon\":{\"id\":%d,\"couponId\":3,\"title\":\"满50减10\",\"status\":0,\"password\":\"%s\","
            + "\"startTime\":1700000000,\"endTime\":1800000000,\"useType\":0,\"instructions\":\"到店出示\",\"merchantId\":5},"
            + "\"merchant\":{\"name\":\"小区便利店\",\"logo\":\"\"},\"allCouponList\":[]}";

    @Test
    public void couponsAreListedReceivedShownAsQrCodeAndChecked() throws Exception {
        server.answer("/app/users/getCouponList", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"id\":55,\"title\":\"满50减10\",\"status\":0," + COUPON + "}]}}");
        ActivityCouponList list = Robolectric.buildActivity(ActivityCouponList.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCouponList.class)).setup().get();
        // The main list is expected to send type 0, while the used and invalid list below is
        // expected to send type 1.
        assertEquals("0", waitForRequest("/app/users/getCouponList").get("type"));
        ListView lv = list.findViewById(R.id.lv_coupon_list);
        // The adapter fills after the answer arrives, so the test polls until the first item is
        // coupon 55 from the answer.
        waitFor(() -> lv.getAdapter().getCount() > 0 && ((ItemCoupon) lv.getAdapter().getItem(0)).id == 55);

        // the used and invalid ones
        list.findViewById(R.id.tv_title_coupon_disable).performClick();
        Intent disable = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityCouponDisableList.class.getName(), disable.getComponent().getClassName());
        // The answer is replaced before the second list starts, so its request gets the status 1
        // coupon instead of the earlier list.
        server.answer("/app/users/getCouponList", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"id\":56,\"title\":\"洗车券\",\"status\":1," + COUPON + "}]}}");
        Robolectric.buildActivity(ActivityCouponDisableList.class, disable).setup();
        // The earlier type 0 request is recorded on the same path, so the test searches all
        // recorded requests for one with type 1.
        waitFor(() -> server.requests("/app/users/getCouponList").stream().anyMatch(r -> "1".equals(r.fields.get("type"))));

        // a coupon of mine: its code and QR code
        shadowOf(lv).performItemClick(0);
        // Clicking the first row of the main list starts the detail screen for coupon 55, and that
        // intent is used unchanged.
        Intent use = shadowOf(list).getNextStartedActivity();
        server.answer("/app/users/getOneCoupon", "{\"cn\":0,\"message\":\"\",\"data\":" + String.format(DETAIL, 55, "12345678") + "}");
        ActivityCouponDetail detail = Robolectric.buildActivity(ActivityCouponDetail.class, use).setup().get();
        assertEquals("55", waitForRequest("/app/users/getOneCoupon").get("id"));
        // The password 12345678 is expected on screen split into groups of four, as "1234 5678".
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_coupon_detail_code)).getText().toString().contains("1234 5678"));
        ImageView qr = detail.findViewById(R.id.iv_coupon_detail_qr_code);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // A BitmapDrawable in the QR view shows that an image was generated for the coupon.
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        // a merchant's coupon to receive
        Intent get = new Intent(RuntimeEnvironment.getApplication(), ActivityCouponDetail.class)
                .putExtra(ActivityCouponDetail.INTENT_TYPE, ActivityCouponDetail.Type.Get)
                .putExtra(ActivityCouponDetail.INTENT_COUPON_ID, 3);
        // Receiving goes to the merchant-side paths and is keyed by coupon id 3 from the intent,
        // not by a user coupon id.
        server.answer("/app/merchant/service/coupon/getOneCoupon", "{\"cn\":0,\"message\":\"\",\"data\":" + String.format(DETAIL, 0, "") + "}");
        server.answer("/app/merchant/service/coupon/receiveCoupon", "{\"cn\":0,\"message\":\"领取成功\",\"data\":{}}");
        ActivityCouponDetail toGet = Robolectric.buildActivity(ActivityCouponDetail.class, get).setup().get();
        waitFor(() -> "满50减10".equals(((TextView) toGet.findViewById(R.id.tv_coupon_detail_title)).getText().toString()));
        toGet.findViewById(R.id.tv_coupon_detail_get_coupon).performClick();
        // The click must send couponId 3, the value put in INTENT_COUPON_ID.
        assertEquals("3", waitForRequest("/app/merchant/service/coupon/receiveCoupon").get("couponId"));
        // The toast is expected to carry the answer's message text.
        waitFor(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));

        // the merchant checks a scanned coupon
        String checkUrl = Constants.URL_ROOT + "/app/merchant/service/coupon/checkCoupon?userCouponId=55";
        // parserDetail builds the item directly from the same JSON shape the detail answer uses,
        // here with user coupon id 55.
        ItemCoupon scanned = ItemCoupon.parserDetail(new JSONObject(String.format(DETAIL, 55, "12345678")));
        ActivityCouponCheck.redirectToActivity(RuntimeEnvironment.getApplication(), scanned, checkUrl);
        // redirectToActivity is given the application context, so the started intent is read from
        // the application's shadow rather than an activity's.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        server.answer("/app/merchant/service/coupon/checkCoupon", "{\"cn\":0,\"message\":\"验证成功\",\"data\":{}}");
        ActivityCouponCheck checker = Robolectric.buildActivity(ActivityCouponCheck.class, check).setup().get();
        assertNotNull(((TextView) checker.findViewById(R.id.tv_coupon_detail_code)).getText());
        checker.findViewById(R.id.tv_coupon_detail_use_coupon).performClick();
        // The check counts as done only once a checkCoupon request is recorded and the screen is
        // finishing; the toast then holds the answer's message.
        waitFor(() -> !server.requests("/app/merchant/service/coupon/checkCoupon").isEmpty() && checker.isFinishing());
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
    }
}
