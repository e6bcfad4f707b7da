/*
 * Covers the goods detail screen: loading goods info, adding to favourites, choosing an attribute
 * and adding to the cart, sharing, and one-click buy. Its CHECKOUT quote is also used as the base
 * stepOne answer by the cart and checkout tests, which edit it by string replacement. Each action
 * is followed by waiting for the matching stubbed request or on-screen change.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallCheckout;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;
import com.drasavia.yunlehui.widget.FlowLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MallGoodsDetailTest extends AppTest {

    /**
     * Other tests replace "\"addressId\":3", "张三", "\"cartIdList\":\"\"" and
     * "\"openServiceTimeTemplate\":0" in this text, so those substrings must stay exactly as
     * written. Its totalAmount of 35 is the 30 price plus 5 freight.
     */
    static final String CHECKOUT = "{\"cn\":0,\"message\":\"成功\",\"data\":{\"totalDiscount\":0,\"totalFreight\":5,\"totalAmount\":35,"
            + "\"defaultAddress\":{\"addressId\":3,\"userName\":\"张三\",\"phone\":\"13800000000\",\"proviceName\":\"北京\","
            + "\"cityName\":\"北京市\",\"countyName\":\"昌平区\",\"detail\":\"回龙观1号\",\"isDefault\":1},"
            + "\"canUsedCard\":1,\"canUsedCoupon\":1,\"cartIdList\":\"\",\"goodsList\":[{\"cartId\":0,\"goodsId\":5,"
            + "\"goodsName\":\"红富士苹果\",\"goodsPrice\":30,\"goodsImage\":\"\",\"goodsNum\":1,\"attributeId\":1,"
            + "\"attributeName\":\"5斤装\",\"openServiceTimeTemplate\":0}]}}";

    @Test
    public void detailShowsGoodsCollectsAddsToCartSharesAndBuys() {
        server.answer("/app/shop/goods/getGoodsInfo", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"goods\":{\"id\":5,"
                + "\"name\":\"红富士苹果\",\"salePrice\":30,\"images\":[\"\"],\"adWord\":\"又甜又脆\",\"contentUrl\":\"\","
                + "\"storeId\":7,\"storeName\":\"测试门店\",\"isFavorite\":0,\"status\":1,\"isShowCoupon\":0,"
                + "\"openServiceTimeTemplate\":0,\"attribute\":[{\"attributeId\":1,\"attribute\":\"5斤装\",\"stock\":5,\"salePrice\":30}]}}}");
        server.answer("/app/shop/favorite/addGoods", "{\"cn\":0,\"message\":\"成功\"}");
        server.answer("/app/shop/cart/add", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"num\":3}}");
        server.answer("/app/shop/buy/stepOne", CHECKOUT);

        ActivityMallGoodsDetail.redirectToActivity(RuntimeEnvironment.getApplication(), 7, 5);
        Activity detail = MallScreens.open(ActivityMallGoodsDetail.class);
        // Waits for the ad word and the sale price, both taken from the getGoodsInfo answer.
        waitFor(() -> MallScreens.shows(detail, "又甜又脆") && MallScreens.shows(detail, "￥30"));

        detail.findViewById(R.id.iv_mall_goods_detail_collect).performClick();
        waitForRequest("/app/shop/favorite/addGoods");
        // The toast appears only after the favourite request has been answered.
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        // the first tap opens the attribute panel; choose the attribute, then add
        detail.findViewById(R.id.lay_mall_goods_detail_add_to_cart).performClick();
        // The panel's first chip is the only attribute, id 1, which the add request must carry.
        FlowLayout attributes = detail.findViewById(R.id.fl_mall_goods_detail_attribute);
        attributes.getChildAt(0).performClick();
        detail.findViewById(R.id.lay_mall_goods_detail_add_to_cart).performClick();
        Map<String, String> add = waitForRequest("/app/shop/cart/add");
        assertEquals("1", add.get("attributeId"));
        // No count was changed, so one unit is added.
        assertEquals("1", add.get("goodsNum"));
        TextView cartNumber = detail.findViewById(R.id.tv_mall_goods_detail_cart_number);
        // The badge shows the server's returned num of 3, not the single unit just added.
        waitFor(() -> "3".equals(cartNumber.getText().toString()));

        // share a picture of the page to WeChat
        detail.findViewById(R.id.lay_mall_goods_detail_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.lay_share_weixin).performClick();
        // The latest dialog after the WeChat tap is taken to be a wait dialog; the share is done
        // only when both it and the share dialog have closed.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !share.isShowing() && !wait.isShowing());

        detail.findViewById(R.id.lay_mall_goods_detail_one_click_buy).performClick();
        Map<String, String> buy = waitForRequest("/app/shop/buy/stepOne");
        assertEquals("5", buy.get("goodsId"));
        Intent checkout = MallScreens.nextIntent(ActivityMallCheckout.class);
        ItemCheckout item = (ItemCheckout) checkout.getSerializableExtra("intent_item");
        // The checkout item is marked as a one-click buy rather than a cart checkout.
        assertEquals(ActivityMallCheckout.Type.OneClickBuy, item.type);
        // Address 3 comes from the quote's defaultAddress.
        assertEquals(3, item.addressId);
    }
}
