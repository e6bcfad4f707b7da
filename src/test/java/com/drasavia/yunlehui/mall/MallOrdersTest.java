/*
 * Runs a store's order flow end to end: the status-paged order list, confirming receipt from the
 * detail screen, cancelling with a reason, and a refund with an uploaded photo. It continues with
 * adding the return's shipping through a company picker and a QR scan, and finishes with a
 * price-difference payment. Results of screens started for a result are fed back through
 * receiveResult with the exact request intent. The upload service is stubbed on the same server,
 * so the photo's bytes and the returned image URL can both be checked. Two refund applications
 * (cancel, then refund) share one endpoint, and the later one is read by request count.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityExpressScan;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseShippingCompany;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderCancel;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderList;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderPriceDifference;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderRefund;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderRefundList;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderRefundShippingAdd;
import com.drasavia.yunlehui.mall.activity.ActivityMallPay;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MallOrdersTest extends AppTest {

    /**
     * Builds one order with id 99 and store 7; only the status code and its name vary, and
     * orderDif is empty.
     */
    private static String order(int status, String statusName) {
        return "{\"id\":99,\"orderSn\":\"S99\",\"orderName\":\"红富士苹果\",\"storeId\":7,\"storeName\":\"测试门店\","
                + "\"storePhone\":\"01012345678\",\"totalAmount\":35,\"freight\":5,\"goodsAmount\":30,\"orderDif\":[],"
                + "\"status\":" + status + ",\"statusName\":\"" + statusName + "\",\"shippingComName\":\"顺丰\",\"shippingNum\":\"SF1\","
                + "\"insertTime\":1500000000,\"payTime\":1500000100,\"goods\":[{\"goodsId\":5,\"goodsAttributeId\":1,"
                + "\"goodsAttributeName\":\"5斤装\",\"goodsName\":\"红富士苹果\",\"goodsPrice\":30,\"goodsNum\":1,\"goodsImage\":\"\"}]}";
    }

    /**
     * Renders text as a 200×200 QR image to stand in front of the scanner, so the scan test needs
     * no camera.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Pixels are row-major, so (x, y) lands at y * 200 + x. Set modules become opaque
                // black and the rest opaque white.
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // ARGB_8888 matches the 0xAARRGGBB values written above.
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void ordersListDetailCancelRefundShippingAndPriceDifference() throws Exception {
        server.answer("/app/shop/order/getStoreOrderList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":[" + order(40, "待收货") + "]}}");
        server.answer("/app/shop/order/getOne", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"order\":" + order(40, "待收货") + "}}");
        server.answer("/app/shop/order/receive", "{\"cn\":0,\"message\":\"成功\"}");
        server.answer("/app/shop/refund/apply", "{\"cn\":0,\"message\":\"成功\"}");
        // The upload action points at the stub server's /upyun path, so the photo upload is
        // answered locally.
        server.answer("/app/upyun/get-secret", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"policy\":\"p\",\"signature\":\"s\","
                + "\"action\":\"" + server.url() + "/upyun\",\"domain\":\"http://img.example\"}}");
        server.answer("/upyun", "{\"code\":200,\"url\":\"/refund/a.jpg\"}");
        server.answer("/app/shop/refund/getOne", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"refund\":[{\"orderId\":99,"
                + "\"orderAmount\":35,\"status\":20,\"statusName\":\"商家已同意\",\"amount\":20,\"reason\":\"坏了\",\"insertTime\":1500000200,"
                + "\"images\":[],\"isShowAddShipButton\":1,\"refundShip\":{}}]}}");
        server.answer("/app/shop/refund/getShippingCompanyList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"id\":1,\"name\":\"申通\"},{\"id\":2,\"name\":\"顺丰\"}]}}");
        server.answer("/app/shop/refund/addShipOrder", "{\"cn\":0,\"message\":\"成功\"}");

        // the store's five pages of orders
        ActivityMallOrderList.redirectToActivity(RuntimeEnvironment.getApplication(), 7, 3);
        Activity list = MallScreens.open(ActivityMallOrderList.class);
        // The list screen fetches one page per status, so it waits for at least five requests.
        waitFor(() -> server.requests("/app/shop/order/getStoreOrderList").size() >= 5 && MallScreens.shows(list, "待收货"));
        Set<String> statuses = new HashSet<>();
        server.requests("/app/shop/order/getStoreOrderList").forEach(r -> statuses.add(r.fields.get("status")));
        // A null status is the unfiltered page, alongside statuses 20, 30, 40 and 50; HashSet
        // accepts the null.
        assertEquals(new HashSet<>(Arrays.asList(null, "20", "30", "40", "50")), statuses);

        // an order opens its detail, where the user confirms the receipt
        ListView orders = list.findViewById(R.id.lv_mall_order_list);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Activity detail = MallScreens.open(ActivityMallOrderDetail.class);
        // The detail shows the shipping company and tracking number from getOne joined on one
        // line.
        waitFor(() -> MallScreens.shows(detail, "顺丰 运单号：SF1"));
        detail.findViewById(R.id.tv_mall_order_button_confirm).performClick();
        assertEquals("99", waitForRequest("/app/shop/order/receive").get("orderId"));

        // cancel an unpaid order with a reason
        ActivityMallOrderCancel.redirectToActivity(detail, 99);
        Activity cancel = MallScreens.open(ActivityMallOrderCancel.class);
        // The second reason option sends "卖家缺货", as the assertion below checks.
        cancel.findViewById(R.id.lay_mall_order_cancel_reason2).performClick();
        cancel.findViewById(R.id.tv_mall_order_cancel_confirm).performClick();
        assertEquals("卖家缺货", waitForRequest("/app/shop/refund/apply").get("reason"));
        // The cancel screen closes itself once its apply request has been answered.
        waitFor(cancel::isFinishing);

        // ask for a refund with a photo
        ActivityMallOrderRefund.redirectToActivity(detail, 99, 35);
        Activity refund = MallScreens.open(ActivityMallOrderRefund.class);
        refund.findViewById(R.id.lay_mall_order_refund_image0).performClick();
        Intent choosePhotos = MallScreens.nextIntent(SelectPhotoActivity.class);
        File photo = File.createTempFile("refund", ".jpg");
        // Three bytes are written so that the uploaded file's length can be checked afterwards.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo.getPath());
        // Stands in for the photo picker's answer, handing back the temp file's path under
        // intent_images.
        shadowOf(refund).receiveResult(choosePhotos, Activity.RESULT_OK, new Intent().putStringArrayListExtra("intent_images", photos));
        ((EditText) refund.findViewById(R.id.et_mall_order_refund_amount)).setText("20");
        ((EditText) refund.findViewById(R.id.et_mall_order_refund_reason)).setText("坏了");
        refund.findViewById(R.id.tv_mall_order_refund_confirm).performClick();
        // The first apply came from the cancel screen, so the refund's request is the second one.
        waitFor(() -> server.requests("/app/shop/refund/apply").size() == 2);
        Map<String, String> apply = waitForRequest("/app/shop/refund/apply");
        assertEquals("20", apply.get("amount"));
        // Image URLs are sent comma-terminated, so a single image still ends with a comma.
        assertEquals("http://img.example/refund/a.jpg,", apply.get("images"));
        assertEquals(3, server.requests("/upyun").get(0).files.get("file").length);

        // the refund asks for the return's shipping: company chosen from the list, number scanned
        ActivityMallOrderRefundList.redirectToActivity(detail, 99);
        Activity refunds = MallScreens.open(ActivityMallOrderRefundList.class);
        waitFor(() -> MallScreens.shows(refunds, "商家已同意"));
        refunds.findViewById(R.id.tv_mall_order_refund_item_shipping_add).performClick();
        Activity shipping = MallScreens.open(ActivityMallOrderRefundShippingAdd.class);

        shipping.findViewById(R.id.lay_mall_order_refund_shipping_add_company).performClick();
        Intent chooseCompany = MallScreens.nextIntent(ActivityMallChooseShippingCompany.class);
        Activity companies = Robolectric.buildActivity(ActivityMallChooseShippingCompany.class, chooseCompany).setup().get();
        ListView companyList = companies.findViewById(R.id.lv_mall_shipping_company);
        waitFor(() -> MallScreens.shows(companies, "顺丰"));
        // Row 1 is 顺丰, whose id 2 must appear as shippingCom.
        companyList.performItemClick(companyList.getChildAt(1), 1, 1);
        shadowOf(shipping).receiveResult(chooseCompany, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());

        shipping.findViewById(R.id.iv_mall_order_refund_shipping_add_number_scan).performClick();
        Intent scanRequest = MallScreens.nextIntent(ActivityExpressScan.class);
        // The camera permission must be granted before the scan screen is built, since it is set
        // up here right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The QR bitmap is handed to setFrame so that the scan decodes SF1234567890, as the
        // shipping assertion checks.
        CaptureActivity.setFrame(qrCode("SF1234567890"));
        Activity scan = Robolectric.buildActivity(ActivityExpressScan.class, scanRequest).setup().get();
        // The scan screen finishes once it has decoded the frame, and only then are its result
        // code and intent read.
        waitFor(scan::isFinishing);
        shadowOf(shipping).receiveResult(scanRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        shipping.findViewById(R.id.tv_mall_order_refund_shipping_add_commit).performClick();
        Map<String, String> ship = waitForRequest("/app/shop/refund/addShipOrder");
        assertEquals("2", ship.get("shippingCom"));
        assertEquals("SF1234567890", ship.get("shippingNum"));
        assertEquals("99", ship.get("orderId"));

        // a service order's price difference goes to the pay screen
        ActivityMallOrderPriceDifference.redirectToActivity(detail, ItemOrder.parserSingle(new JSONObject(order(30, "待发货"))));
        Activity difference = MallScreens.open(ActivityMallOrderPriceDifference.class);
        // The order's empty orderDif list makes the history show its no-records text.
        waitFor(() -> MallScreens.shows(difference, "无记录"));
        ((EditText) difference.findViewById(R.id.et_mall_order_price_difference_amount)).setText("10");
        difference.findViewById(R.id.tv_mall_order_price_difference_pay).performClick();
        // An amount without a reason is refused with a toast, so the pay screen is not started
        // yet.
        assertEquals("请输入补差价原因", ShadowToast.getTextOfLatestToast());
        ((EditText) difference.findViewById(R.id.et_mall_order_price_difference_reason)).setText("加购配件");
        difference.findViewById(R.id.tv_mall_order_price_difference_pay).performClick();
        Intent pay = MallScreens.nextIntent(ActivityMallPay.class);
        // The amount typed as "10" is passed to the pay screen as the double 10.0.
        assertEquals(10.0, pay.getDoubleExtra("intent_amount", 0), 0.001);
        assertEquals("加购配件", pay.getStringExtra("intent_reason"));
    }
}
