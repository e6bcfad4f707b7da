/*
 * Walks the VIP purchase flow from the VIP home, through the rank list, the order step and the
 * payment choice, to the result screen, for a payment that comes back unpaid. Each screen is built
 * from the intent the previous one started, after its server answer is registered. The test checks
 * the request fields that link the steps: rank id 2 to the order step and channel wx to the
 * payment step. At the end, the result screen must show the failure layout and a retry label.
 */
package com.drasavia.yunlehui.coupons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityVip;
import com.drasavia.yunlehui.activity.ActivityVipBuy;
import com.drasavia.yunlehui.activity.ActivityVipBuyList;
import com.drasavia.yunlehui.activity.ActivityVipBuyPay;
import com.drasavia.yunlehui.activity.ActivityVipBuyPayResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityVipTest extends AppTest {

    @Test
    public void buyingAVipRankThatComesBackUnpaidShowsTheFailure() {
        server.answer("/app/user/vip/index", "{\"cn\":0,\"message\":\"\",\"data\":{\"userInfo\":{\"nickname\":\"小云\",\"vip\":0,"
                + "\"gold\":12,\"money\":3.5},\"vipInfo\":{\"name\":\"普通会员\",\"points\":80,\"interest\":[]},\"userManual\":\"\"}}");
        // Started from the application context, so the intent is read from the application's
        // shadow.
        ActivityVip.redirectToActivity(RuntimeEnvironment.getApplication());
        ActivityVip vip = Robolectric.buildActivity(ActivityVip.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        waitFor(() -> "小云".equals(((TextView) vip.findViewById(R.id.tv_vip_user_name)).getText().toString()));

        server.answer("/app/user/vip/buyChoose", "{\"cn\":0,\"message\":\"\",\"data\":{\"rankList\":["
                + "{\"id\":2,\"name\":\"黄金会员\",\"amount\":99,\"interest\":[]},{\"id\":3,\"name\":\"钻石会员\",\"amount\":199,\"interest\":[]}]}}");
        vip.findViewById(R.id.tv_vip_buy).performClick();
        Intent listIntent = shadowOf(vip).getNextStartedActivity();
        assertEquals(ActivityVipBuyList.class.getName(), listIntent.getComponent().getClassName());
        ActivityVipBuyList list = Robolectric.buildActivity(ActivityVipBuyList.class, listIntent).setup().get();
        waitForRequest("/app/user/vip/buyChoose");
        // The test waits until the rank container holds two children, one for each rank in the
        // answer.
        waitFor(() -> ((android.view.ViewGroup) list.findViewById(R.id.fl_vip_list)).getChildCount() == 2);
        // No rank is picked explicitly; the next screen's request must still carry id 2, the first
        // rank in the answer.
        list.findViewById(R.id.tv_vip_list_buy).performClick();

        server.answer("/app/user/vip/buyStepOne", "{\"cn\":0,\"message\":\"\",\"data\":{\"rankId\":2,\"payAmount\":99,"
                + "\"userAgreement\":\"\",\"memberBenefits\":[]}}");
        ActivityVipBuy buy = Robolectric.buildActivity(ActivityVipBuy.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("2", waitForRequest("/app/user/vip/buyStepOne").get("id"));
        // The price text must include payAmount 99 from the order step answer.
        waitFor(() -> ((TextView) buy.findViewById(R.id.tv_vip_buy_price)).getText().toString().contains("99"));
        buy.findViewById(R.id.tv_vip_buy_confirm).performClick();

        // The payment step answer returns a charge id and channel for the payment choice to act
        // on.
        server.answer("/app/user/vip/buyStepTwo", "{\"cn\":0,\"message\":\"\",\"data\":{\"id\":\"ch_1\",\"channel\":\"wx\"}}");
        ActivityVipBuyPay pay = Robolectric.buildActivity(ActivityVipBuyPay.class, shadowOf(buy).getNextStartedActivity()).setup().get();
        pay.findViewById(R.id.lay_vip_buy_pay_wechat).performClick();
        assertEquals("wx", waitForRequest("/app/user/vip/buyStepTwo").get("channel"));
        // the payment comes back unpaid ("cancel")
        waitFor(() -> pay.isFinishing());
        Intent resultIntent = shadowOf(pay).getNextStartedActivity();
        assertEquals(ActivityVipBuyPayResult.class.getName(), resultIntent.getComponent().getClassName());
        ActivityVipBuyPayResult result = Robolectric.buildActivity(ActivityVipBuyPayResult.class, resultIntent).setup().get();
        // The result screen shows the failure layout and hides the success layout.
        assertEquals(View.VISIBLE, result.findViewById(R.id.lay_vip_buy_pay_result_fail).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.lay_vip_buy_pay_result_success).getVisibility());
        // The failure button offers to pay again.
        assertEquals("重新支付", ((TextView) result.findViewById(R.id.tv_vip_buy_pay_result_fail)).getText().toString());
    }
}
