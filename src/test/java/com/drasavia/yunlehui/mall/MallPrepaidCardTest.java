/*
 * Follows the prepaid card from its home screen through buying a recharge package and paying it
 * over WeChat with a successful Ping++ result. It then claims the package's gift at a chosen
 * address, reopens the gift page from a server notice and reads the card's records. Each endpoint
 * gets one canned answer up front, and each screen is opened from the intent the previous one
 * started, so the steps must run in this order. The ids flow through: package 5 goes to stepTwo,
 * whose record 77 is paid and then named in the gift order.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressList;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCard;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCardRecharge;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCardRechargePay;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCardRechargePayResult;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCardRecord;
import com.pingplusplus.android.Pingpp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MallPrepaidCardTest extends AppTest {

    /**
     * Ping++'s pay result is static and this test switches it to success, so it is put back to
     * cancel after each test; the unpaid path in MallPayTest depends on that.
     */
    @After
    public void unpaidAgain() {
        Pingpp.setPayResult("cancel");
    }

    @Test
    public void prepaidCardRechargesPaysGetsTheGiftAndListsItsRecords() {
        // Balance 100.5 and the ad title are what the card screen must show.
        server.answer("/app/recharge/member/index", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"isSetPassword\":1,"
                + "\"rechargeInfo\":{\"amount\":100.5},\"rechargeAdInfo\":[{\"id\":1,\"title\":\"充100送20\",\"image\":\"\",\"openType\":0}]}}");
        server.answer("/app/recharge/buy/stepOne", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"isOpen\":1,\"rechargePackageInfo\":["
                + "{\"id\":5,\"title\":\"\",\"amount\":100,\"descripte\":\"送20元\",\"detailUrl\":\"\"}]}}");
        server.answer("/app/recharge/buy/stepTwo", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"recordId\":77,\"totalAmount\":100,"
                + "\"sendType\":1,\"image\":\"\"}}");
        server.answer("/app/recharge/pay/create", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"id\":\"ch_2\"}}");
        server.answer("/app/shop/address/getList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"addressId\":3,\"userName\":\"张三\",\"phone\":\"13800000000\",\"addressString\":\"北京昌平回龙观1号\",\"isDefault\":1}]}}");
        server.answer("/app/recharge/order/create", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"orderId\":120}}");
        server.answer("/app/recharge/bill/detail", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"title\":\"返点点卡充值\",\"amountString\":\"+100.00\",\"insertTime\":1496390715291}]}}");

        ActivityMallPrepaidCard.redirectToActivity(RuntimeEnvironment.getApplication());
        Activity card = MallScreens.open(ActivityMallPrepaidCard.class);
        waitFor(() -> MallScreens.shows(card, "100.5") && MallScreens.shows(card, "充100送20"));

        card.findViewById(R.id.lay_mall_prepaid_card_header_recharge).performClick();
        Activity recharge = MallScreens.open(ActivityMallPrepaidCardRecharge.class);
        LinearLayout packages = recharge.findViewById(R.id.lay_mall_prepaid_card_recharge_package);
        // The single package from stepOne becomes the only child of the package row, and its
        // description must be visible before it is tapped.
        waitFor(() -> packages.getChildCount() == 1 && MallScreens.shows(recharge, "送20元"));
        packages.getChildAt(0).performClick();
        recharge.findViewById(R.id.tv_mall_prepaid_card_recharge_confirm).performClick();
        // The tapped package's id 5 goes to stepTwo, which answers record 77 and amount 100.
        assertEquals("5", waitForRequest("/app/recharge/buy/stepTwo").get("packageId"));

        Activity pay = MallScreens.open(ActivityMallPrepaidCardRechargePay.class);
        assertTrue(MallScreens.shows(pay, "￥100"));
        // The result is switched to success only now, so the result screen opened next is the paid
        // one.
        Pingpp.setPayResult("success");
        pay.findViewById(R.id.lay_mall_pay_wechat).performClick();
        Map<String, String> charge = waitForRequest("/app/recharge/pay/create");
        // 77 is stepTwo's recordId: the charge pays the record, not the package.
        assertEquals("77", charge.get("recordId"));
        assertEquals("wx", charge.get("channel"));
        waitFor(pay::isFinishing);

        // paid: the package's gift is sent to an address the user chooses
        Activity result = MallScreens.open(ActivityMallPrepaidCardRechargePayResult.class);
        waitFor(() -> MallScreens.shows(result, "充值成功") && MallScreens.shows(result, "100元"));
        result.findViewById(R.id.tv_mall_pay_result_get_gift).performClick();
        Intent chooseAddress = MallScreens.nextIntent(ActivityMallAddressList.class);
        // The address list is built from the intent the result screen started.
        Activity addresses = Robolectric.buildActivity(ActivityMallAddressList.class, chooseAddress).setup().get();
        ListView list = addresses.findViewById(R.id.lv_mall_address);
        waitFor(() -> MallScreens.shows(addresses, "回龙观"));
        // Position 1, not 0, holds the one address: the gift order below carries its addressId 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Activities built apart are not linked by Robolectric, so the address list's result is
        // handed to the result screen by hand; only then does its confirm dialog appear.
        shadowOf(result).receiveResult(chooseAddress, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Map<String, String> gift = waitForRequest("/app/recharge/order/create");
        assertEquals("3", gift.get("addressId"));
        assertEquals("77", gift.get("recordId"));
        waitFor(() -> MallScreens.shows(result, "礼品领取成功"));

        // a "receiveGiftMODULE" notice opens the same page at the gift
        ItemServe notice = new ItemServe();
        // The notice carries its own record id and amount; the page shows 200元 from it and hides
        // the back-to-recharge link when opened this way.
        notice.type = YLHServeManager.TYPE_PREPAID_CARD_RECHARGE_GET_GIFT;
        notice.id = 78;
        notice.amount = 200;
        notice.image = "";
        YLHServeManager.openActivity(RuntimeEnvironment.getApplication(), Volley.newRequestQueue(RuntimeEnvironment.getApplication()), notice);
        Activity fromNotice = MallScreens.open(ActivityMallPrepaidCardRechargePayResult.class);
        waitFor(() -> MallScreens.shows(fromNotice, "200元") && MallScreens.shows(fromNotice, "领取礼品"));
        assertFalse(fromNotice.findViewById(R.id.tv_mall_pay_result_back_to_recharge).isShown());

        // the records show the server's millisecond times as they are
        card.findViewById(R.id.lay_mall_prepaid_card_header_record).performClick();
        Activity records = MallScreens.open(ActivityMallPrepaidCardRecord.class);
        // The expected text uses the JVM's default time zone, so the check does not depend on a
        // fixed zone.
        String time = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(1496390715291L));
        waitFor(() -> MallScreens.shows(records, "返点点卡充值") && MallScreens.shows(records, time));
    }
}
