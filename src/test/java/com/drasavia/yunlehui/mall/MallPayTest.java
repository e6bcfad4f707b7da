/*
 * Drives one order through the shop pay screen twice against canned server answers. First comes a
 * WeChat charge that Ping++ reports as cancelled, which ends on the unpaid result. That result's
 * retry button reopens the pay screen for a prepaid-card payment, which asks for the password and
 * ends on the paid result. openPay builds the order the screen opens with, and openAgain follows
 * the retry button. Both payments must name the same order, id 99.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallPay;
import com.drasavia.yunlehui.mall.activity.ActivityMallPayResult;
import com.drasavia.yunlehui.mall.entity.ItemPay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class MallPayTest extends AppTest {

    /**
     * The parsed order carries id 99, amount 35 and the product name, and the screen must show ￥35
     * and that name before any button is pressed.
     */
    private Activity openPay() throws Exception {
        // the checkout opens the pay screen with stepTwo's order
        ItemPay order = ItemPay.parser(new JSONObject("{\"orderId\":99,\"orderSn\":\"S99\",\"orderAmount\":35,"
                + "\"orderName\":\"红富士苹果\"}"), 7);
        ActivityMallPay.redirectToActivity(RuntimeEnvironment.getApplication(), order);
        return MallScreens.open(ActivityMallPay.class);
    }

    @Test
    public void payByWechatIsUnpaidAndByPrepaidCardWithThePassword() throws Exception {
        server.answer("/app/shop/pay/create", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"id\":\"ch_1\",\"channel\":\"wx\"}}");
        // isSet 1 is the answer under which tapping the card below brings up the password dialog.
        server.answer("/app/shop/pay/checkPassword", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"isSet\":1}}");
        server.answer("/app/shop/pay/recharge", "{\"cn\":0,\"message\":\"成功\"}");

        Activity pay = openPay();
        waitFor(() -> MallScreens.shows(pay, "￥35") && MallScreens.shows(pay, "红富士苹果"));
        pay.findViewById(R.id.lay_mall_pay_wechat).performClick();
        Map<String, String> charge = waitForRequest("/app/shop/pay/create");
        assertEquals("wx", charge.get("channel"));
        // 99 is the orderId parsed in openPay, so the charge names the order the screen was opened
        // with.
        assertEquals("99", charge.get("orderId"));
        // Ping++ answers "cancel": nothing was paid
        waitFor(pay::isFinishing);
        Activity unpaid = MallScreens.open(ActivityMallPayResult.class);
        waitFor(() -> MallScreens.shows(unpaid, "支付未完成"));

        Activity card = openAgain(unpaid);
        card.findViewById(R.id.lay_mall_pay_card).performClick();
        waitForRequest("/app/shop/pay/checkPassword");
        Dialog password = ShadowDialog.getLatestDialog();
        waitFor(password::isShowing);
        ((EditText) password.findViewById(R.id.et_mall_pay_password_dialog)).setText("123456");
        // Typing six digits into the dialog is enough to send the recharge; no confirm button is
        // pressed.
        Map<String, String> recharge = waitForRequest("/app/shop/pay/recharge");
        // The password sent is this fixed value for the typed 123456, not the digits themselves.
        assertEquals("e14fcd72fc01736928c70c08a0328de5", recharge.get("password"));
        // The reopened pay screen still pays order 99.
        assertEquals("99", recharge.get("orderId"));
        waitFor(card::isFinishing);
        Activity paid = MallScreens.open(ActivityMallPayResult.class);
        waitFor(() -> MallScreens.shows(paid, "支付成功"));
    }

    /** "重新支付" on the unpaid result opens the pay screen again */
    private Activity openAgain(Activity unpaid) {
        unpaid.findViewById(R.id.tv_mall_pay_result_fail).performClick();
        return MallScreens.open(ActivityMallPay.class);
    }
}
