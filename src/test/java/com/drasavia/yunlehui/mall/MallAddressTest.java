/*
 * Tests the store's address screens: listing, removal by long press, and creating an address whose
 * area comes from three nested pickers. All three pickers are the choose activity, each started
 * for a result by the screen before it. chooseArea opens one and clicks its only row, and handBack
 * delivers the results in reverse order, so each screen receives the choice made below it. Server
 * answers are stubbed per path, and the request fields the app sends are checked.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressChoose;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class MallAddressTest extends AppTest {

    /**
     * A one-row area answer, so each picker offers exactly one choice with this id and name.
     */
    private static String areas(int id, String name) {
        return "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":[{\"id\":" + id + ",\"name\":\"" + name + "\"}]}}";
    }

    /** Opens the area list the screen asked for and picks its only row. */
    private Activity chooseArea(ShadowActivity.IntentForResult request) {
        // The picker is opened with the intent the screen started, so the ids picked before it
        // carry over. The row is clicked once the list has laid out its single child.
        Activity choose = Robolectric.buildActivity(ActivityMallAddressChoose.class, request.intent).setup().get();
        ListView list = choose.findViewById(R.id.lv_mall_address_choose);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return choose;
    }

    /** Hands a picker's answer back to the screen that asked (the three pickers are the same activity). */
    private static void handBack(Activity to, ShadowActivity.IntentForResult request, Activity from) {
        // Delivers the request code the asking screen chose together with the result code and
        // intent the picker set.
        shadowOf(to).callOnActivityResult(request.requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void addressesAreListedRemovedAndCreatedWithProvinceCityCounty() {
        server.answer("/app/shop/address/getList", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":["
                + "{\"addressId\":3,\"userName\":\"张三\",\"phone\":\"13800000000\",\"addressString\":\"北京昌平回龙观1号\",\"isDefault\":1},"
                + "{\"addressId\":4,\"userName\":\"李四\",\"phone\":\"13900000000\",\"addressString\":\"北京海淀中关村2号\",\"isDefault\":0}]}}");
        server.answer("/app/shop/address/remove", "{\"cn\":0,\"message\":\"成功\"}");
        server.answer("/app/shop/address/getProviceList", areas(1, "北京"));
        server.answer("/app/shop/address/getCityList", areas(2, "北京市"));
        server.answer("/app/shop/address/getCountyList", areas(3, "昌平区"));
        server.answer("/app/shop/address/addEdit", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"address\":{\"addressId\":5}}}");

        // the store's user tab opens the address list to manage it
        ActivityMallAddressList.redirectToActivityEdit(RuntimeEnvironment.getApplication());
        Activity list = MallScreens.open(ActivityMallAddressList.class);
        ListView addresses = list.findViewById(R.id.lv_mall_address);
        waitFor(() -> MallScreens.shows(list, "中关村"));
        // Position 2 is the address with id 4; confirming sends its removal, and its row then
        // disappears.
        addresses.getOnItemLongClickListener().onItemLongClick(addresses, addresses.getChildAt(2), 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("4", waitForRequest("/app/shop/address/remove").get("addressId"));
        waitFor(() -> !MallScreens.shows(list, "中关村"));

        list.findViewById(R.id.tv_mall_address_add).performClick();
        Activity detail = MallScreens.open(ActivityMallAddressDetail.class);
        ((EditText) detail.findViewById(R.id.et_mall_address_detail_name)).setText("王五");
        ((EditText) detail.findViewById(R.id.et_mall_address_detail_number)).setText("13700000000");
        ((EditText) detail.findViewById(R.id.et_mall_address_detail_address)).setText("回龙观3号");

        // province, then city, then county; each answer goes back through the screens before it
        detail.findViewById(R.id.et_mall_address_detail_area).performClick();
        // Each picker starts the next once its row is clicked. The city and county requests are
        // expected to carry the ids picked before them, 1 and 2.
        ShadowActivity.IntentForResult provinceRequest = shadowOf(detail).getNextStartedActivityForResult();
        Activity province = chooseArea(provinceRequest);
        ShadowActivity.IntentForResult cityRequest = shadowOf(province).getNextStartedActivityForResult();
        Activity city = chooseArea(cityRequest);
        assertEquals("1", server.requests("/app/shop/address/getCityList").get(0).fields.get("proviceId"));
        ShadowActivity.IntentForResult countyRequest = shadowOf(city).getNextStartedActivityForResult();
        Activity county = chooseArea(countyRequest);
        assertEquals("2", server.requests("/app/shop/address/getCountyList").get(0).fields.get("cityId"));
        // Results go back innermost first. After the last one, the area field shows the three
        // names joined by spaces.
        handBack(city, countyRequest, county);
        handBack(province, cityRequest, city);
        handBack(detail, provinceRequest, province);
        assertEquals("北京 北京市 昌平区", ((EditText) detail.findViewById(R.id.et_mall_address_detail_area)).getText().toString());

        // Setting the default is expected to send isDefault 1. The save request carries the three
        // area ids and the typed fields, and then the detail screen finishes.
        detail.findViewById(R.id.lay_mall_address_detail_set_default).performClick();
        detail.findViewById(R.id.tv_title_save).performClick();
        Map<String, String> saved = waitForRequest("/app/shop/address/addEdit");
        assertEquals("1", saved.get("proviceId"));
        assertEquals("2", saved.get("cityId"));
        assertEquals("3", saved.get("countyId"));
        assertEquals("王五", saved.get("userName"));
        assertEquals("13700000000", saved.get("phone"));
        assertEquals("回龙观3号", saved.get("detail"));
        assertEquals("1", saved.get("isDefault"));
        waitFor(detail::isFinishing);
    }
}
