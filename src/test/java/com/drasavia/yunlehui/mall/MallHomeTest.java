/*
 * Opens a store's mall home and steps through its home, category, cart and user tabs, each fed by
 * its own stubbed endpoint. The cartItem builder and CART fixture defined here are also used by
 * the cart test. Each tab tap is followed by waiting for that tab's server data to show. The test
 * also checks the cart badge and the order-count badges, including a hidden one.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MallHomeTest extends AppTest {

    /**
     * Builds one cart line for store 7, with goodsId equal to cartId, a fixed attribute and a
     * maximum of 10. The price is a double, so 30 prints as 30.0 in the JSON.
     */
    static String cartItem(int cartId, String name, int count, double price) {
        return "{\"cartId\":" + cartId + ",\"storeId\":7,\"goodsId\":" + cartId + ",\"attributeId\":1,\"attributeName\":\"标准\","
                + "\"goodsNum\":" + count + ",\"goodsImage\":\"\",\"goodsName\":\"" + name + "\",\"goodsPrice\":" + price
                + ",\"allowMaxNum\":10,\"goodsStatus\":1,\"storeName\":\"测试门店\"}";
    }

    /**
     * Three units across two lines (2 apples at 30, 1 orange at 45.5) give a badge of 3 and a
     * total of 105.5.
     */
    static final String CART = "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
            + cartItem(8, "红富士苹果", 2, 30) + "," + cartItem(9, "赣南脐橙", 1, 45.5) + "]}}";

    @Test
    public void storeHomeShowsItsFourTabs() {
        server.answer("/app/shop/store/index", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"title\":\"今日推荐\",\"homeType\":3,\"node\":[{\"name\":\"红富士苹果\",\"image\":\"\",\"type\":1,\"goodsId\":5,"
                + "\"price\":30,\"adWord\":\"又甜又脆\",\"categoryChild\":[]}]},"
                + "{\"title\":\"热门分类\",\"homeType\":4,\"node\":[{\"name\":\"时令水果\",\"image\":\"\",\"type\":2,\"categoryId\":3,"
                + "\"categoryChild\":[{\"id\":31,\"name\":\"苹果\",\"pid\":3}]}]}]}}");
        server.answer("/app/shop/cart/getStoreCartList", CART);
        server.answer("/app/shop/category/getList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"category\":["
                + "{\"id\":3,\"name\":\"时令水果\",\"style\":1,\"image\":\"\",\"child\":[{\"id\":31,\"name\":\"苹果\",\"pid\":3}]}]}}");
        server.answer("/app/shop/member/getOrderCount", "{\"cn\":0,\"message\":\"成功\",\"data\":"
                + "{\"waitPayNum\":2,\"waitShipNum\":0,\"waitReceiveNum\":1}}");

        // a serve item of type "MerchantStoreMODULE" opens the store this way
        ActivityMallHome.redirectToActivity(RuntimeEnvironment.getApplication(), 7, "测试门店", "01012345678");
        Activity home = MallScreens.open(ActivityMallHome.class);

        waitFor(() -> MallScreens.shows(home, "今日推荐") && MallScreens.shows(home, "红富士苹果")
                && MallScreens.shows(home, "热门分类"));
        // The store id passed to redirectToActivity reaches the first index request as a form
        // field.
        assertEquals("7", server.requests("/app/shop/store/index").get(0).fields.get("storeId"));
        // the cart tab counts the goods in the cart
        TextView cartNumber = home.findViewById(R.id.tv_mall_home_tab_cart_number_label);
        // The badge sums goodsNum over the lines, 2 + 1 = 3, rather than counting lines.
        waitFor(() -> "3".equals(cartNumber.getText().toString()));

        home.findViewById(R.id.lay_mall_home_tab_category).performClick();
        waitFor(() -> MallScreens.shows(home, "时令水果") && MallScreens.shows(home, "苹果"));
        assertTrue(home.findViewById(R.id.lay_mall_home_tab_category).isSelected());

        home.findViewById(R.id.lay_mall_home_tab_cart).performClick();
        // The cart tab shows the same CART answer, so it must reach the same 105.5 total as the
        // cart screen.
        waitFor(() -> MallScreens.shows(home, "赣南脐橙") && MallScreens.shows(home, "￥105.5"));

        home.findViewById(R.id.lay_mall_home_tab_user).performClick();
        waitFor(() -> MallScreens.shows(home, "待付款"));
        TextView paying = home.findViewById(R.id.tv_mall_home_user_paying_number_label);
        TextView shipping = home.findViewById(R.id.tv_mall_home_user_shipping_number_label);
        // Pending payment shows waitPayNum 2, and the shipping label shows waitReceiveNum 1.
        waitFor(() -> paying.isShown() && "2".equals(paying.getText().toString())
                && "1".equals(shipping.getText().toString()));
        // waitShipNum is 0, so its badge stays hidden instead of showing a zero.
        assertTrue(!home.findViewById(R.id.tv_mall_home_user_pre_shipping_number_label).isShown());
    }
}
