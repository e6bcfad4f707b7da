/*
 * Walks the checkout screen through each picker (address, coupon, member card, service time) and
 * then places the order. The pick helper taps a row, builds the picker from the exact intent the
 * checkout started, lets a Choice act in it, and feeds the picker's result back as an activity
 * result. After each choice the checkout asks stepOne for a new quote, and requote waits for that
 * request. Every stubbed requote answers with address 4 and a one-slot service template, so later
 * screens reflect those values.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressList;
import com.drasavia.yunlehui.mall.activity.ActivityMallCheckout;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseCard;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseCoupon;
import com.drasavia.yunlehui.mall.activity.ActivityMallChooseServiceTime;
import com.drasavia.yunlehui.mall.activity.ActivityMallPay;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.widget.FlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class MallCheckoutTest extends AppTest {

    /** a quote for goods with a service time: today one free hour, the other six days nothing */
    private static String quote(int addressId, String userName) {
        // Rounds the current time down to a whole hour in seconds and adds one hour. For example,
        // 10:20 gives 11:00, so today's single slot runs from 11:00 to 12:00 and always lies in
        // the future.
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600 + 3600;
        // The replaced substrings must match the CHECKOUT fixture exactly. The seven-element
        // template holds one enabled slot for today and empty lists for the following six days.
        return MallGoodsDetailTest.CHECKOUT.replace("\"addressId\":3", "\"addressId\":" + addressId)
                .replace("张三", userName)
                .replace("\"cartIdList\":\"\"", "\"cartIdList\":\"8,\"")
                .replace("\"openServiceTimeTemplate\":0", "\"openServiceTimeTemplate\":1,\"serviceTimeTemplate\":[[{\"startTime\":"
                        + hour + ",\"endTime\":" + (hour + 3600) + ",\"isEnable\":1}],[],[],[],[],[],[]]");
    }

    /** Opens the picker the checkout started, lets the test choose in it, and hands its answer back. */
    private interface Choice {
        void choose(Activity picker);
    }

    /**
     * Passing the same request intent to receiveResult lets the shadow match it to the pending
     * startActivityForResult. The RESULT_OK check fails the test if the picker closed without an
     * answer.
     */
    private void pick(Activity checkout, int clickId, Class<? extends Activity> pickerClass, Choice choice) {
        checkout.findViewById(clickId).performClick();
        Intent request = MallScreens.nextIntent(pickerClass);
        Activity picker = Robolectric.buildActivity(pickerClass, request).setup().get();
        choice.choose(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(checkout).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Waiting for the count first keeps an earlier quote's request from satisfying the check that
     * follows.
     */
    private Map<String, String> requote(int count) {
        waitFor(() -> server.requests("/app/shop/buy/stepOne").size() == count);
        return waitForRequest("/app/shop/buy/stepOne");
    }

    @Test
    public void checkoutRequotesForEachChoiceAndCreatesTheOrder() throws Exception {
        // All requotes answer with address 4 and 李四, so after any choice the screen shows that
        // address.
        server.answer("/app/shop/buy/stepOne", quote(4, "李四"));
        server.answer("/app/shop/address/getList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"addressId\":3,\"userName\":\"张三\",\"phone\":\"13800000000\",\"addressString\":\"北京昌平回龙观1号\",\"isDefault\":1},"
                + "{\"addressId\":4,\"userName\":\"李四\",\"phone\":\"13900000000\",\"addressString\":\"北京海淀中关村2号\",\"isDefault\":0}]}}");
        server.answer("/app/member-card/get-card-list", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"id\":11,\"title\":\"金卡\",\"cardNumber\":\"8800\",\"icon\":\"\",\"startTime\":0,\"endTime\":0,"
                + "\"familyData\":[],\"behalfData\":[]}]}}");
        server.answer("/app/shop/buy/getUserCouponList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"id\":21,\"couponId\":2,\"merchantName\":\"测试门店\",\"merchantLogo\":\"\",\"title\":\"满30减5\","
                + "\"startTime\":0,\"endTime\":0,\"useType\":1,\"status\":0}]}}");
        server.answer("/app/shop/buy/stepTwo", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"orderId\":99,\"orderSn\":\"S99\","
                + "\"orderAmount\":35,\"orderName\":\"红富士苹果\"}}");

        // the cart's checkout opens the screen with its stepOne quote
        HashMap<String, String> stepOne = new HashMap<>();
        stepOne.put("type", "cart");
        stepOne.put("storeId", "7");
        stepOne.put("cartIdList", "8,");
        // The starting quote uses address 3 and 张三, which differ from the requote answers, so the
        // address change is visible on screen.
        ItemCheckout item = ItemCheckout.parser(new JSONObject(quote(3, "张三")).getJSONObject("data"), 7);
        // These stepOne parameters go back with each requote, which is why cartIdList stays "8,"
        // through to the order.
        item.stepOneParams = stepOne;
        ActivityMallCheckout.redirectToActivityCart(RuntimeEnvironment.getApplication(), item);
        Activity checkout = MallScreens.open(ActivityMallCheckout.class);
        assertEquals("张三", ((TextView) checkout.findViewById(R.id.tv_mall_checkout_address_name)).getText().toString());

        pick(checkout, R.id.lay_mall_checkout_address, ActivityMallAddressList.class, list -> {
            ListView lv = list.findViewById(R.id.lv_mall_address);
            waitFor(() -> MallScreens.shows(list, "中关村"));
            // The click must resolve to the address with id 4, as the requote assertion below
            // checks.
            lv.performItemClick(lv.getChildAt(2), 2, 2);
        });
        assertEquals("4", requote(1).get("addressId"));
        waitFor(() -> MallScreens.shows(checkout, "李四"));

        pick(checkout, R.id.lay_mall_checkout_coupon, ActivityMallChooseCoupon.class, coupons -> {
            waitFor(() -> MallScreens.shows(coupons, "满30减5"));
            View page = ((ViewPager) coupons.findViewById(R.id.vp_mall_checkout_choose_coupon)).getChildAt(0);
            ((ListView) page.findViewById(R.id.lv_choose_coupon_list)).getChildAt(0)
                    .findViewById(R.id.iv_coupon_list_item_check).performClick();
            page.findViewById(R.id.tv_choose_coupon_list_confirm).performClick();
        });
        // The quote carries the user coupon's own id, 21, not its couponId of 2.
        assertEquals("21", requote(2).get("userCouponId"));

        pick(checkout, R.id.lay_mall_checkout_card, ActivityMallChooseCard.class, cards -> {
            ListView lv = cards.findViewById(R.id.lv_card_list);
            waitFor(() -> MallScreens.shows(cards, "金卡"));
            lv.performItemClick(lv.getChildAt(0), 0, 0);
        });
        Map<String, String> byCard = requote(3);
        assertEquals("11", byCard.get("userCardId"));
        // Choosing a card sends userCouponId 0 alongside the card id, dropping the coupon chosen
        // earlier.
        assertEquals("0", byCard.get("userCouponId"));
        waitFor(() -> MallScreens.shows(checkout, "金卡"));

        TextView serviceTime = checkout.findViewById(R.id.tv_mall_checkout_service_time);
        String noTime = serviceTime.getText().toString();
        pick(checkout, R.id.lay_mall_checkout_service_time, ActivityMallChooseServiceTime.class, times -> {
            FlowLayout today = times.findViewById(R.id.fl_mall_choose_service_time_day);
            // Only today's list holds a slot, so the day layout shows exactly one chip.
            waitFor(() -> today.getChildCount() == 1);
            today.getChildAt(0).performClick();
        });
        // Choosing the slot replaces the label's placeholder text.
        assertFalse(noTime.equals(serviceTime.getText().toString()));

        checkout.findViewById(R.id.tv_mall_checkout_pay).performClick();
        Map<String, String> order = waitForRequest("/app/shop/buy/stepTwo");
        assertEquals("11", order.get("userCardId"));
        assertEquals("4", order.get("addressId"));
        assertEquals("8,", order.get("cartIdList"));
        assertFalse(order.get("serviceStartTime").isEmpty());
        // nextIntent confirms that the stepTwo answer opens the pay screen.
        MallScreens.nextIntent(ActivityMallPay.class);
    }
}
