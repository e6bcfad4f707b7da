/*
 * Drives the store cart screen against a stubbed server. It loads a two-line cart, removes one
 * line by long press and dialog confirm, and raises the other line's count. It then checks out and
 * expects the address-detail screen, because the quote carries address id 0. Each step waits for
 * the request the tap sends and checks its form fields, then waits for the screen's total to match
 * the server's next answer.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallCart;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class MallCartTest extends AppTest {

    @Test
    public void cartChangesCountsRemovesAndChecksOutToANewAddress() {
        server.answer("/app/shop/cart/getStoreCartList", MallHomeTest.CART);
        server.answer("/app/shop/cart/changeNum", "{\"cn\":0,\"message\":\"成功\"}");
        server.answer("/app/shop/cart/remove", "{\"cn\":0,\"message\":\"成功\"}");
        // no address yet: the quote has none
        server.answer("/app/shop/buy/stepOne", MallGoodsDetailTest.CHECKOUT.replace("\"addressId\":3", "\"addressId\":0"));

        ActivityMallCart.redirectToActivity(RuntimeEnvironment.getApplication(), 7);
        Activity cart = MallScreens.open(ActivityMallCart.class);
        ListView list = cart.findViewById(R.id.lv_mall_cart);
        // The CART fixture totals 2 × 30 + 1 × 45.5 = 105.5, so this waits until both lines are
        // rendered and summed.
        waitFor(() -> MallScreens.shows(cart, "赣南脐橙") && MallScreens.shows(cart, "￥105.5"));

        View second = list.getChildAt(1);
        // Position 1 is the second row, the orange with cart id 9, which the remove request must
        // carry.
        list.getOnItemLongClickListener().onItemLongClick(list, second, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("9", waitForRequest("/app/shop/cart/remove").get("cartIdList"));
        // With only the apples left, the total drops to 2 × 30 = 60.
        waitFor(() -> !MallScreens.shows(cart, "赣南脐橙") && MallScreens.shows(cart, "￥60"));

        // the server's list after the change
        server.answer("/app/shop/cart/getStoreCartList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + MallHomeTest.cartItem(8, "红富士苹果", 3, 30) + "]}}");
        // The list stub is re-answered just above, before this tap, so that the refetch the change
        // triggers reports three apples.
        list.getChildAt(0).findViewById(R.id.iv_mall_cart_item_add).performClick();
        Map<String, String> change = waitForRequest("/app/shop/cart/changeNum");
        assertEquals("8", change.get("cartId"));
        // The add button asks for one more than the current count of 2.
        assertEquals("3", change.get("num"));
        // Two list requests means the first load plus the refetch after changeNum; 3 × 30 = 90
        // confirms the new list is shown.
        waitFor(() -> server.requests("/app/shop/cart/getStoreCartList").size() == 2 && MallScreens.shows(cart, "￥90"));

        cart.findViewById(R.id.tv_mall_cart_checkout).performClick();
        Map<String, String> quote = waitForRequest("/app/shop/buy/stepOne");
        assertEquals("cart", quote.get("type"));
        // The cart sends its ids comma-terminated, so one id still ends with a comma.
        assertEquals("8,", quote.get("cartIdList"));
        // With no address in the quote, checkout goes to address entry and carries the checkout
        // item, whose storeId is the 7 given to redirectToActivity.
        Intent address = MallScreens.nextIntent(ActivityMallAddressDetail.class);
        assertFalse(address.getSerializableExtra("intent_item") == null);
        assertEquals(7, ((ItemCheckout) address.getSerializableExtra("intent_item")).storeId);
    }
}
