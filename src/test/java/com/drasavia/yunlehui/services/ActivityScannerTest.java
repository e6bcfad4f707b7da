/*
 * Checks that ActivityScanner sends each decoded text to the right screen: a coupon-check URL, a
 * door URL with a phone query, a short /dr/ path under Constants.URL_ROOT, and any other web
 * address. scan renders the text as a QR image and sets it as CaptureActivity's frame before a new
 * scanner is built. It then waits for the scanner to start an activity and returns that intent.
 * Camera permission is granted first, and replies are scripted for the two routes that call the
 * server.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCouponCheck;
import com.drasavia.yunlehui.activity.ActivityKeysCopy;
import com.drasavia.yunlehui.activity.ActivityKeysDoorOpenResult;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.zbar.lib.CaptureActivity;
import com.zbar.lib.encode.EncodingHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the scanner routes what a code says. */
public class ActivityScannerTest extends AppTest {

    @Test
    public void routesScannedCodes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The coupon route fetches the coupon by the userCouponId from the scanned URL, as checked
        // at the request assertion below.
        server.answer("/app/users/getOneCoupon", "{\"cn\":0,\"message\":\"可以使用\",\"data\":{\"coupon\":{\"id\":55,\"title\":\"洗车券\"},\"merchant\":{},\"allCouponList\":[]}}");
        server.answer("/dr/8Fk2", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"coupons\":{\"cover\":\"\",\"discount\":\"5元\","
                + "\"couponType\":\"代金券\",\"title\":\"小区便利店\",\"couponsId\":3,\"count\":9,\"content\":\"\","
                + "\"merchantId\":4,\"merchantServiceId\":5,\"detailedId\":0,\"detailedStatus\":0}}}");

        String check = Constants.URL_ROOT + "/app/merchant/service/coupon/checkCoupon?userCouponId=55";
        Intent coupon = scan(check);
        assertEquals(ActivityCouponCheck.class.getName(), coupon.getComponent().getClassName());
        // The full scanned URL is passed on unchanged for the check screen to use.
        assertEquals(check, coupon.getStringExtra(ActivityCouponCheck.INTENT_CHECK_URL));
        assertEquals("55", server.requests("/app/users/getOneCoupon").get(0).fields.get("id"));

        // The phone query parameter becomes the intent_from_phone extra.
        Intent copy = scan(Constants.URL_ROOT + "/app/door/?phone=13800001111");
        assertEquals(ActivityKeysCopy.class.getName(), copy.getComponent().getClassName());
        assertEquals("13800001111", copy.getStringExtra("intent_from_phone"));

        Intent door = scan(Constants.URL_ROOT + "/dr/8Fk2");
        assertEquals(ActivityKeysDoorOpenResult.class.getName(), door.getComponent().getClassName());
        // place is filled from the title inside the coupons object of the /dr/ reply.
        assertEquals("小区便利店", ((ItemListFavourable) door.getSerializableExtra("data")).place);

        // An address outside URL_ROOT goes to the in-app browser.
        Intent web = scan("https://www.example.com/notice");
        assertEquals(ActivityBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/notice", web.getStringExtra(ActivityBrowser.INTENT_URL));
    }

    /** Puts the code in front of a new scanner; returns the screen it goes on to. */
    private Intent scan(String text) throws Exception {
        // The frame must be set before the scanner is built, so the new scanner decodes this code.
        CaptureActivity.setFrame(EncodingHandler.createQRCode(text, 240));
        ActivityScanner scanner = Robolectric.buildActivity(ActivityScanner.class).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity can still take it.
        waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        return shadowOf(scanner).getNextStartedActivity();
    }
}
