/*
 * Tests the browser screen's bridge from page JavaScript to native actions. Each test passes a
 * JSON command to the WebChromeClient's onJsAlert, the way a page's alert() call would. It then
 * checks the screen started, the server request sent, or the script loaded back into the page.
 * Before each test a browser opens on the server's /page URL, and the Android WebView behind the
 * SDK view is taken so its shadow can be read.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityOrderCommit;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.tools.SPUtils;
import com.zbar.lib.CaptureActivity;
import com.zbar.lib.encode.EncodingHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityBrowserTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityBrowser browser;
    private WebView page;

    @Before
    public void openPage() {
        // The helper starts the screen from the application, so its intent is read from the
        // application's queue.
        ActivityBrowser.redirectToActivity(app, server.url() + "/page", "云乐汇");
        browser = Robolectric.buildActivity(ActivityBrowser.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The layout holds the SDK's WebView. getView() returns the Android view, whose shadow
        // records the loaded URLs and the chrome client.
        page = (WebView) ((com.tencent.smtt.sdk.WebView) browser.findViewById(R.id.wv_browser_content)).getView();
        assertEquals(server.url() + "/page", shadowOf(page).getLastLoadedUrl());
    }

    /** The page's JavaScript calls alert(message). */
    private void alert(String message) {
        // JsResult gets a no-op callback. The main looper is then idled so that work the command
        // posts there runs before the test asserts.
        shadowOf(page).getWebChromeClient().onJsAlert(page, server.url() + "/page", message, new JsResult(result -> { }));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(browser).getNextStartedActivity();
    }

    @Test
    public void opensACircleAndAnOrderForm() {
        // pushCircleMODULE opens the circle topic list, with circleId passed as an int extra.
        alert("{\"type\":\"pushCircleMODULE\",\"data\":{\"name\":\"跑步圈\",\"circleId\":7}}");
        Intent circle = started();
        assertEquals(ActivityCircleTopicList.class.getName(), circle.getComponent().getClassName());
        assertEquals(7, circle.getIntExtra("circleId", 0));

        // The form answer is set first because pushMerchantForm requests form 8 before the order
        // form opens.
        server.answer("/app/merchant/service/form/get-form", "{\"cn\":0,\"data\":{\"forms\":[{\"id\":8,\"name\":\"报修\",\"fields\":[]}]}}");
        alert("{\"type\":\"pushMerchantForm\",\"data\":{\"formId\":8,\"merchantId\":3,\"serviceId\":4}}");
        assertEquals("8", waitForRequest("/app/merchant/service/form/get-form").get("formId"));
        assertEquals(ActivityOrderCommit.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void scannedTextAndPaymentResultReachThePage() throws Exception {
        // needResult 1 with resultJs onScan asks for the scan result to come back into the page as
        // a call to onScan.
        alert("{\"type\":\"getScanResult\",\"needResult\":1,\"resultJs\":\"onScan\"}");
        Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The scanner runs with camera permission granted and is given a frame holding a QR code
        // of ylh-door-9.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity.setFrame(EncodingHandler.createQRCode("ylh-door-9", 300));
        ActivityScanner scanner = Robolectric.buildActivity(ActivityScanner.class, scan).setup().get();
        // The scanner finishes once it has decoded the code. Its result intent is then delivered
        // to the browser as the answer to the scan request.
        waitFor(scanner::isFinishing);
        shadowOf(browser).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The scanned text comes back as a double-quoted string argument.
        assertEquals("javascript:onScan(\"ylh-door-9\")", shadowOf(page).getLastLoadedUrl());

        // Here the payment ends cancelled: onPay receives '0' as a single-quoted argument, and a
        // toast reports the cancel.
        alert("{\"type\":\"getPayBar\",\"resultJs\":\"onPay\",\"param\":\"{}\"}");
        assertEquals("javascript:onPay('0')", shadowOf(page).getLastLoadedUrl());
        assertEquals("取消付款", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAndJoinsAGarden() {
        // pushShareBar shows a share dialog, and only its display is checked.
        alert("{\"type\":\"pushShareBar\",\"data\":{\"title\":\"活动\",\"content\":\"快来\",\"img_ioc\":\"\",\"url\":\"http://e.example\"}}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        server.answer("/app/users/join-community", "{\"cn\":0,\"message\":\"加入成功\",\"data\":{\"data\":{\"id\":5},"
                + "\"community\":{\"id\":12,\"name\":\"阳光花园\",\"flags\":[]}}}");
        // pushAuthClub with clubId 12 posts a join-community request. The success message is shown
        // as a toast, and the answer's community becomes the saved current garden.
        alert("{\"type\":\"pushAuthClub\",\"data\":{\"ForceReg\":1,\"clubId\":12}}");
        assertEquals("12", waitForRequest("/app/users/join-community").get("communityId"));
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(12, SPUtils.getInstance().getCurrentGarden().id);
    }
}
