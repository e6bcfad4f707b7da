/*
 * Exercises ActivityServeOrder's three pager pages, waiting, under way and done, each filled from
 * its own one-order reply built by order and list. Taking the waiting order posts its id to
 * staff-orders, empties the waiting page and requests the under-way list again. Finishing the
 * under-way order opens ActivityServeOrderFinish for a result, and the picked photo and note are
 * posted to confirm-complete-order. page and rows find a page's list by its index tag and do not
 * rely on the pager's child order.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.activity.ActivityServeOrderFinish;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Job 7: the staff's orders: waiting, under way, done; taking one and finishing one with photos. */
public class ActivityServeOrderTest extends AppTest {

    /**
     * Builds one order record; status 0, 1 and 2 go to the waiting, under-way and done replies
     * below. The user object supplies the contact name shown on the waiting page.
     */
    private static String order(int id, String name, int status) {
        return "{\"formRecordId\":" + id + ",\"formName\":\"" + name + "\",\"formIcon\":\"\",\"insertTime\":1700000000,\"status\":" + status
                + ",\"isRead\":0,\"orderData\":{\"orderTime\":1700003600,\"staff\":{\"staffId\":9,\"realname\":\"张师傅\"}},"
                + "\"user\":{\"realname\":\"李四\",\"phone\":\"13800002222\",\"address\":\"3栋2单元\"},\"fields\":[]}";
    }

    private static String list(String order) {
        return "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":[" + order + "]}}";
    }

    @Test
    public void takesAndFinishesOrders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.answer("/app/user/formrecord/staff-waiting-list", list(order(41, "保洁预约", 0)));
        server.answer("/app/user/formrecord/staff-get-underway-order-list", list(order(42, "管道疏通", 1)));
        server.answer("/app/user/formrecord/staff-get-done-order-list", list(order(43, "家电清洗", 2)));
        server.answer("/app/user/formrecord/staff-orders", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        server.answer("/app/user/formrecord/confirm-complete-order", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        Photos.acceptUploads(server);

        ActivityServeOrder.redirectToActivity(app);
        ActivityServeOrder orders = Robolectric.buildActivity(ActivityServeOrder.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = orders.findViewById(R.id.vp_serve_order);
        // Each page must hold exactly one row beyond its footers before the checks start.
        waitFor(() -> rows(pager, 0) == 1 && rows(pager, 1) == 1 && rows(pager, 2) == 1);
        assertEquals("家电清洗", text(page(pager, 2), R.id.tv_item_serve_order_finish_title));
        assertEquals("联系人：李四", text(page(pager, 0), R.id.tv_item_serve_order_user));

        // take the waiting order: it leaves the page, the page under way reloads
        int underway = server.requests("/app/user/formrecord/staff-get-underway-order-list").size();
        // The request count taken just above lets the reload be detected by growth, whatever
        // earlier loads there were.
        page(pager, 0).getChildAt(0).findViewById(R.id.lay_item_serve_order_confirm).performClick();
        assertEquals("41", waitForRequest("/app/user/formrecord/staff-orders").get("formRecordId"));
        // The taken order leaves the waiting page without a new waiting reply being scripted.
        waitFor(() -> rows(pager, 0) == 0);
        assertTrue(server.requests("/app/user/formrecord/staff-get-underway-order-list").size() > underway);

        // finish the order under way with a photo and a note
        page(pager, 1).getChildAt(0).findViewById(R.id.tv_item_serve_order_finish).performClick();
        // Kept as an IntentForResult because the finish screen reports back with a result.
        ShadowActivity.IntentForResult toFinish = shadowOf(orders).getNextStartedActivityForResult();
        ActivityServeOrderFinish finish = Robolectric.buildActivity(ActivityServeOrderFinish.class, toFinish.intent).setup().get();
        GridView photos = finish.findViewById(R.id.gv_serve_order_finish);
        photos.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(finish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                SelectPhotoActivity.INTENT_IMAGES, new ArrayList<>(Arrays.asList(Photos.take("pipe.png")))));
        ((EditText) finish.findViewById(R.id.et_serve_order_finish)).setText("已疏通");
        finish.findViewById(R.id.lay_title_commit).performClick();
        Map<String, String> done = waitForRequest("/app/user/formrecord/confirm-complete-order");
        assertEquals("42", done.get("formRecordId"));
        assertEquals("已疏通", done.get("completionText"));
        // completionImages is a JSON array string holding the uploaded addresses.
        assertEquals("http://img.example/p/1.jpg", new JSONArray(done.get("completionImages")).getString(0));
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
        assertTrue(finish.isFinishing());
    }

    /** The list of the pager's page; the fragments tag their lists with the page index. */
    private static ListView page(ViewPager pager, int index) {
        // Populates the found list so getChildAt works on it. A missing page throws an
        // AssertionError, which fails the test at once.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.lv_pager);
            if (list != null && Integer.valueOf(index).equals(list.getTag())) {
                shadowOf(list).populateItems();
                return list;
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static int rows(ViewPager pager, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.lv_pager);
            if (list != null && Integer.valueOf(index).equals(list.getTag())) {
                // Footers are subtracted, so an empty page gives 0. A page not yet created gives
                // -1, which keeps waitFor polling instead of failing.
                return list.getAdapter().getCount() - list.getFooterViewsCount();
            }
        }
        return -1;
    }

    private static String text(ListView list, int id) {
        // Reads a text view from the page's first row, so the page must hold a row.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
