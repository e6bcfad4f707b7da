/*
 * Follows a member card through its screens in one long test. The list requests usable and expired
 * cards. The card detail shows a formatted number and a bitmap QR code, and its records open in
 * their own list. A relative is added by phone code, and the reloaded detail lists both relatives
 * once with the add button last. An expired card has no add button. Activation rejects a wrong
 * local captcha and sends exactly one request with the right one.
 */
package com.drasavia.yunlehui.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCardActivate;
import com.drasavia.yunlehui.activity.ActivityCardAddRelative;
import com.drasavia.yunlehui.activity.ActivityCardDetail;
import com.drasavia.yunlehui.activity.ActivityCardList;
import com.drasavia.yunlehui.activity.ActivityCardRecordList;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ActivityCardListTest extends AppTest {
    /**
     * The shared card has number 8800123, one relative and one benefit item; later steps derive
     * replies from this text.
     */
    private static final String CARD = "{\"id\":21,\"title\":\"金卡\",\"cardNumber\":\"8800123\",\"familyNumber\":3,\"icon\":\"\","
            + "\"startTime\":1700000000,\"endTime\":1800000000,\"familyData\":[{\"userId\":2,\"relation\":\"母亲\",\"icon\":\"\"}],"
            + "\"behalfData\":[{\"icon\":\"\",\"title\":\"免费洗车\",\"useCount\":1,\"count\":5,\"textImg\":\"每月5次\",\"type\":1}]}";

    @Test
    public void cardsDetailRecordsRelativeAndActivation() throws Exception {
        server.answer("/app/member-card/get-card-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":[" + CARD + "]}}");
        ActivityCardList.redirectToActivity(RuntimeEnvironment.getApplication());
        ActivityCardList list = Robolectric.buildActivity(ActivityCardList.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // both pages ask: usable (status 0) and expired (status 1)
        waitFor(() -> server.requests("/app/member-card/get-card-list").stream().anyMatch(r -> "0".equals(r.fields.get("status")))
                && server.requests("/app/member-card/get-card-list").stream().anyMatch(r -> "1".equals(r.fields.get("status"))));
        ListView lv = list.findViewById(R.id.lv_card_list);
        // Each poll idles the main looper for 1.5 s so the delayed refresh can run. The null check
        // covers polls that come before the adapter is set.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
        });

        // the card's detail with its QR code
        server.answer("/app/member-card/get-one-card-info", "{\"cn\":0,\"message\":\"\",\"data\":" + CARD + "}");
        // true opens the card as usable; the later call with false opens it as expired.
        ActivityCardDetail.redirectToActivity(list, 21, true);
        ActivityController<ActivityCardDetail> detailScreen = Robolectric.buildActivity(ActivityCardDetail.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ActivityCardDetail detail = detailScreen.get();
        assertEquals("21", waitForRequest("/app/member-card/get-one-card-info").get("cardId"));
        // The raw 8800123 must be displayed as 8800-123.
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_card_detail_number)).getText().toString().equals("8800-123"));
        // The QR code must be drawn as a bitmap.
        assertTrue(((ImageView) detail.findViewById(R.id.iv_card_detail_qr_code)).getDrawable() instanceof BitmapDrawable);

        // its records
        server.answer("/app/member-card/get-behalf-consum-record-list", "{\"cn\":0,\"message\":\"\",\"data\":{\"list\":["
                + "{\"title\":\"免费洗车\",\"relation\":\"母亲\",\"place\":\"小区洗车店\",\"insertTime\":1700000000}]}}");
        // The record entry is on the detail screen, so the Intent comes from the detail's shadow
        // and must carry cardId 21.
        detail.findViewById(R.id.lay_title_card_record).performClick();
        Intent records = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityCardRecordList.class.getName(), records.getComponent().getClassName());
        ActivityCardRecordList recordList = Robolectric.buildActivity(ActivityCardRecordList.class, records).setup().get();
        assertEquals("21", waitForRequest("/app/member-card/get-behalf-consum-record-list").get("cardId"));
        ListView recordsView = recordList.findViewById(R.id.lv_card_record_list);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return recordsView.getAdapter().getCount() > 0;
        });

        // a relative: a code first, then the add
        detail.findViewById(R.id.lay_card_detail_add_relative).performClick();
        Intent add = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityCardAddRelative.class.getName(), add.getComponent().getClassName());
        ActivityCardAddRelative relative = Robolectric.buildActivity(ActivityCardAddRelative.class, add).setup().get();
        // The stubs are registered after the screen is built because its requests only start on
        // the clicks below.
        server.answer("/app/member-card/send-verfiy-code", "{\"cn\":0,\"message\":\"已发送\",\"data\":{}}");
        server.answer("/app/member-card/add-family-data", "{\"cn\":0,\"message\":\"添加成功\",\"data\":{}}");
        ((EditText) relative.findViewById(R.id.et_card_add_relative_phone)).setText("13900000000");
        // The phone must be entered before the code request, which sends it as phone.
        relative.findViewById(R.id.tv_card_add_relative_get_validate).performClick();
        assertEquals("13900000000", waitForRequest("/app/member-card/send-verfiy-code").get("phone"));
        ((EditText) relative.findViewById(R.id.et_card_add_relative_validate)).setText("123456");
        ((EditText) relative.findViewById(R.id.et_card_add_relative_relation)).setText("父亲");
        // Confirming sends the relation typed and the code as verfiyCode.
        relative.findViewById(R.id.tv_card_add_relative_confirm).performClick();
        assertEquals("父亲", waitForRequest("/app/member-card/add-family-data").get("relation"));
        assertEquals("123456", server.requests("/app/member-card/add-family-data").get(0).fields.get("verfiyCode"));
        // back on the detail: both relatives once, the add button still last
        server.answer("/app/member-card/get-one-card-info", "{\"cn\":0,\"message\":\"\",\"data\":" + CARD.replace("\"familyData\":[",
                "\"familyData\":[{\"userId\":3,\"relation\":\"父亲\",\"icon\":\"\"},") + "}");
        // pause then resume reloads the detail with the reply that now lists two relatives. The
        // container must then hold exactly those two plus the add button, with no leftover rows
        // from the first load.
        detailScreen.pause().resume();
        ViewGroup relatives = detail.findViewById(R.id.lay_card_detail_relatives);
        waitFor(() -> relatives.getChildCount() == 3);
        // assertSame proves the add button is the same view moved to the end, not a new copy.
        assertSame(detail.findViewById(R.id.lay_card_detail_add_relative), relatives.getChildAt(2));

        // an expired card offers no relative to add
        ActivityCardDetail.redirectToActivity(list, 21, false);
        // On an expired card the add-relative view does not exist at all, so findViewById returns
        // null rather than a hidden view.
        ActivityCardDetail expired = Robolectric.buildActivity(ActivityCardDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertNull(expired.findViewById(R.id.lay_card_detail_add_relative));

        // activation from the list's footer, with the local captcha: a wrong one is refused, the shown one goes through
        TextView footer = (TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        // The activation footer is the adapter's last item, built directly through getView.
        assertEquals("+ 激活新的会员卡", footer.getText().toString());
        footer.performClick();
        ActivityCardActivate activate = Robolectric.buildActivity(ActivityCardActivate.class, shadowOf(list).getNextStartedActivity()).setup().get();
        server.answer("/app/member-card/active-card", "{\"cn\":0,\"message\":\"激活成功\",\"data\":{}}");
        ((EditText) activate.findViewById(R.id.et_card_activate_number)).setText("8800999");
        ((EditText) activate.findViewById(R.id.et_card_activate_password)).setText("666888");
        ((EditText) activate.findViewById(R.id.et_card_activate_validate)).setText("zzzzz");
        // A captcha that does not match shows the toast and sends no request, which the count of 1
        // at the end confirms.
        activate.findViewById(R.id.tv_card_activate_confirm).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // The captcha is made locally and kept in the private field mValidateCode, so it is read
        // by reflection to type the right value.
        Field code = ActivityCardActivate.class.getDeclaredField("mValidateCode");
        code.setAccessible(true);
        ((EditText) activate.findViewById(R.id.et_card_activate_validate)).setText((String) code.get(activate));
        // With the matching captcha the number typed above is sent as cardNumber.
        activate.findViewById(R.id.tv_card_activate_confirm).performClick();
        assertEquals("8800999", waitForRequest("/app/member-card/active-card").get("cardNumber"));
        assertEquals(1, server.requests("/app/member-card/active-card").size());
    }
}
