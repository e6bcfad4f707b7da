/*
 * Runs the parcel desk against canned answers. A fake camera frame holding a QR code is scanned,
 * and the number screen opens with that number filled in. A company is picked from the list
 * screen, the phone is typed, and the parcel is saved for merchant 4 and service 5. The day's
 * parcel list then shows both parcels with their pickup status. Each screen is built from the
 * intent the previous one started, and the picked company comes back through the result the list
 * screen set.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityExpressCompanyList;
import com.drasavia.yunlehui.activity.ActivityExpressInputNumber;
import com.drasavia.yunlehui.activity.ActivityExpressList;
import com.drasavia.yunlehui.activity.ActivityExpressScan;
import com.zbar.lib.encode.EncodingHandler;
import com.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Job 5: the staff scans a parcel, records it for its owner, and sees the parcels of the day. */
public class ActivityExpressScanTest extends AppTest {

    @Test
    public void recordsScannedParcel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        server.answer("/app/merchant/service/express/get-express-company-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
                + "{\"name\":\"顺丰速运\",\"value\":\"shunfeng\"},{\"name\":\"圆通速递\",\"value\":\"yuantong\"}]}}");
        server.answer("/app/merchant/service/express/add-express-order", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        // Both listed parcels are stamped with the current time in seconds.
        long now = System.currentTimeMillis() / 1000;
        server.answer("/app/merchant/service/express/get-work-user-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":[{\"count\":2,\"list\":["
                + "{\"expressCompany\":\"顺丰速运\",\"status\":0,\"insertTime\":" + now + ",\"phone\":\"13912345678\",\"expressNumber\":\"SF1024\"},"
                + "{\"expressCompany\":\"圆通速递\",\"status\":1,\"insertTime\":" + now + ",\"phone\":\"13800001111\",\"expressNumber\":\"YT2048\"}]}]}}");

        // The capture screen decodes this frame, so SF1024 is the number the scan yields.
        CaptureActivity.setFrame(EncodingHandler.createQRCode("SF1024", 400));
        // 4 and 5 come back as merchantId and serviceId in the saved order.
        ActivityExpressScan.redirectToActivity(app, 4, 5);
        ActivityExpressScan scan = Robolectric.buildActivity(ActivityExpressScan.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The scan screen starts the number screen by itself once the frame is decoded; the wait
        // lasts until that intent exists.
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        ActivityExpressInputNumber input = Robolectric.buildActivity(ActivityExpressInputNumber.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        assertEquals("SF1024", ((EditText) input.findViewById(R.id.et_express_number)).getText().toString());

        input.findViewById(R.id.tv_select_express_company).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
        ActivityExpressCompanyList companies = Robolectric.buildActivity(ActivityExpressCompanyList.class, pick.intent).setup().get();
        ListView list = companies.findViewById(R.id.lv_express_company_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Position 0 is 顺丰速运, the first company in the answer.
        list.performItemClick(null, 0, 0);
        companies.findViewById(R.id.lay_save).performClick();
        // The list screen's result is handed back by hand, since the two activities are built
        // apart.
        shadowOf(input).receiveResult(pick.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
        assertEquals("顺丰速运", ((TextView) input.findViewById(R.id.tv_select_express_company)).getText().toString());

        ((EditText) input.findViewById(R.id.et_input_phone_number)).setText("13912345678");
        input.findViewById(R.id.btn_save_express_info).performClick();
        Map<String, String> sent = waitForRequest("/app/merchant/service/express/add-express-order");
        assertEquals("4", sent.get("merchantId"));
        assertEquals("5", sent.get("serviceId"));
        assertEquals("SF1024", sent.get("expressNumber"));
        // The company is sent as its value shunfeng, while the screen shows its name.
        assertEquals("shunfeng", sent.get("expressCompany"));
        assertEquals("13912345678", sent.get("phone"));
        // Saving finishes the number screen right after the request is sent.
        assertTrue(input.isFinishing());

        scan.findViewById(R.id.tv_express_list).performClick();
        Intent opened = shadowOf(scan).getNextStartedActivity();
        ActivityExpressList parcels = Robolectric.buildActivity(ActivityExpressList.class, opened).setup().get();
        ListView parcelList = parcels.findViewById(R.id.footer_lv_express_list);
        // The adapter counts both parcels plus the list's footers.
        waitFor(() -> parcelList.getAdapter().getCount() == 2 + parcelList.getFooterViewsCount());
        shadowOf(parcelList).populateItems();
        assertEquals("SF1024", ((TextView) parcelList.getChildAt(0).findViewById(R.id.tv_express_number)).getText().toString());
        // Status 0 reads 未收取 and status 1 reads 已收取.
        assertEquals("未收取", ((TextView) parcelList.getChildAt(0).findViewById(R.id.tv_express_status)).getText().toString());
        assertEquals("已收取", ((TextView) parcelList.getChildAt(1).findViewById(R.id.tv_express_status)).getText().toString());
    }
}
