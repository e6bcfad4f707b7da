/*
 * Drives the service-form screens through Robolectric against scripted server replies, and checks
 * both what each screen shows and the request fields it posts. Each test builds the next activity
 * from the intent the previous screen started, so the extras are exactly what the app set. The
 * first test goes from the form list through filling and committing a form, then from the ordered
 * list into a finished order's detail page and its comment screen. It feeds the comment result
 * back to the detail page. The second test covers the older form flow, whose content is posted
 * Base64-encoded, and the third drives the option picker from a hand-built intent.
 */
package com.drasavia.yunlehui.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityOrderCommit;
import com.drasavia.yunlehui.activity.ActivityOrderList;
import com.drasavia.yunlehui.activity.ActivityOrderListOld;
import com.drasavia.yunlehui.activity.ActivityOrderOld;
import com.drasavia.yunlehui.activity.ActivityOrderSelect;
import com.drasavia.yunlehui.activity.ActivityOrderedComment;
import com.drasavia.yunlehui.activity.ActivityOrderedDetail;
import com.drasavia.yunlehui.activity.ActivityOrderedList;
import com.drasavia.yunlehui.entity.ItemOrderSelect;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 6: service forms, from the form list to the comment on a finished order; the older forms; the option picker. */
public class ActivityOrderListTest extends AppTest {
    /**
     * Application context shared by the tests, used both to launch screens and to read which
     * activity the app started next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commitsFormAndCommentsFinishedOrder() throws Exception {
        // One form, id 21, whose four fields come in the order the commit screen lays out its
        // rows: required text, required radio with two options, optional images, and optional text
        // with a pattern. The backslashes are escaped once for Java and once for JSON, so the app
        // receives the pattern ^1\d{10}$.
        server.answer("/app/merchant/service/form/get-form-info", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"explainUrl\":\"\",\"forms\":[{\"id\":21,"
                + "\"name\":\"保洁预约\",\"icon\":\"\",\"fields\":["
                + "{\"key\":\"address\",\"title\":\"地址\",\"type\":\"text\",\"placeholder\":\"请输入地址\",\"required\":1,\"options\":[]},"
                + "{\"key\":\"kind\",\"title\":\"类型\",\"type\":\"radio\",\"required\":1,\"options\":[\"日常保洁\",\"深度保洁\"]},"
                + "{\"key\":\"photos\",\"title\":\"现场照片\",\"type\":\"images\",\"required\":0,\"options\":[]},"
                + "{\"key\":\"phone\",\"title\":\"电话\",\"type\":\"text\",\"required\":0,\"validationRegAndroid\":\"^1\\\\d{10}$\",\"options\":[]}]}]}}");
        // An empty data object is enough for the commit screen to treat the post as done and
        // finish.
        server.answer("/app/merchant/service/form/add-by-form", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        // Lets the image row's upload go through, so the committed form can carry the uploaded
        // address asserted below.
        Photos.acceptUploads(server);
        // A record with status 2 and commentTime 0, for which the detail page is expected to show
        // its comment link. It is reused in both replies below, so the list and the detail page
        // see the same record 31.
        String finished = "{\"formRecordId\":31,\"formName\":\"保洁预约\",\"formIcon\":\"\",\"insertTime\":1700000000,\"status\":2,"
                + "\"orderData\":{\"orderTime\":1700003600,\"completionTime\":1700007200,\"commentTime\":0,"
                + "\"staff\":{\"staffId\":9,\"realname\":\"张师傅\",\"phone\":\"13700001111\"}},"
                + "\"fields\":[{\"key\":\"address\",\"title\":\"地址\",\"type\":\"text\",\"value\":\"3栋2单元\"}]}";
        server.answer("/app/merchant/service/form/get-order-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":[" + finished + "]}}");
        server.answer("/app/merchant/service/form/get-order-one", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"formRecord\":" + finished + "}}");
        server.answer("/app/merchant/service/form/order-revaluate", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");

        // The started intent is taken from the application's shadow, because redirectToActivity
        // starts the screen from the app context.
        ActivityOrderList.redirectToActivity(app, "家政服务", 4, 5);
        ActivityOrderList forms = Robolectric.buildActivity(ActivityOrderList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView formList = forms.findViewById(R.id.lv_order_list);
        waitFor(() -> formList.getFooterViewsCount() == 0); // no explanation page: the form under its header
        // Two entries, so the click at position 1 below reaches form 21 and not the header.
        assertEquals(2, formList.getAdapter().getCount());
        formList.performItemClick(null, 1, 0);
        ActivityOrderCommit commit = Robolectric.buildActivity(ActivityOrderCommit.class, shadowOf(forms).getNextStartedActivity()).setup().get();
        ViewGroup rows = commit.findViewById(R.id.lay_order_content);
        ((EditText) rows.getChildAt(0).findViewById(R.id.et_order_row_input)).setText("3栋2单元");
        ((ViewGroup) rows.getChildAt(1).findViewById(R.id.lay_order_row_select)).getChildAt(1).performClick();
        // Row 2 is the images row; tapping its first grid cell starts the photo picker for a
        // result.
        GridView photos = rows.getChildAt(2).findViewById(R.id.gv_order_row_images);
        photos.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(commit).getNextStartedActivityForResult();
        assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Hands back one picked file as the picker's result, in the extra SelectPhotoActivity
        // uses, so the commit screen adds it to the row.
        shadowOf(commit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                SelectPhotoActivity.INTENT_IMAGES, new ArrayList<>(Arrays.asList(Photos.take("kitchen.png")))));
        commit.findViewById(R.id.lay_title_commit).performClick();
        // waitForRequest returns the posted fields of the request as a map of strings.
        Map<String, String> sent = waitForRequest("/app/merchant/service/form/add-by-form");
        assertEquals("21", sent.get("formId"));
        // formData is a JSON object keyed by field key, not by title.
        JSONObject form = new JSONObject(sent.get("formData"));
        assertEquals("3栋2单元", form.getString("address"));
        // Child 1 of the option layout was clicked, so the second option is sent, wrapped in an
        // array even though the field is a radio.
        assertEquals("深度保洁", form.getJSONArray("kind").getString(0));
        // The image is sent by the address the upload returned, not by its local path.
        assertEquals("http://img.example/p/1.jpg", form.getJSONArray("photos").getString(0));
        assertEquals("", form.getString("phone")); // optional and left empty: its pattern does not apply
        assertTrue(commit.isFinishing());

        forms.findViewById(R.id.lay_title_ordered).performClick();
        ActivityOrderedList ordered = Robolectric.buildActivity(ActivityOrderedList.class, shadowOf(forms).getNextStartedActivity()).setup().get();
        ListView orderedList = ordered.findViewById(R.id.lv_ordered_list);
        // The adapter counts footers too, so the records have loaded only once the count exceeds
        // the footer count.
        waitFor(() -> orderedList.getAdapter().getCount() > orderedList.getFooterViewsCount());
        orderedList.performItemClick(null, 0, 0);
        ActivityOrderedDetail detail = Robolectric.buildActivity(ActivityOrderedDetail.class, shadowOf(ordered).getNextStartedActivity()).setup().get();
        // The detail page fetches the record by the id carried over from the tapped list row.
        assertEquals("31", waitForRequest("/app/merchant/service/form/get-order-one").get("formRecordId"));
        ViewGroup detailRows = detail.findViewById(R.id.lay_ordered_detail_rows);
        assertEquals("3栋2单元", ((TextView) detailRows.getChildAt(0).findViewById(R.id.tv_ordered_detail_item_content)).getText().toString());
        View comment = detail.findViewById(R.id.tv_ordered_detail_comment);
        assertEquals(View.VISIBLE, comment.getVisibility());

        // Kept as an IntentForResult so the comment screen's result can be routed back to the
        // detail page.
        comment.performClick();
        ShadowActivity.IntentForResult toComment = shadowOf(detail).getNextStartedActivityForResult();
        ActivityOrderedComment review = Robolectric.buildActivity(ActivityOrderedComment.class, toComment.intent).setup().get();
        // Each rating group holds the same good and general choices. The request below shows a
        // good rating as 0 and a general one as 1.
        review.findViewById(R.id.lay_ordered_comment_quality).findViewById(R.id.lay_review_good).performClick();
        review.findViewById(R.id.lay_ordered_comment_speed).findViewById(R.id.lay_review_general).performClick();
        review.findViewById(R.id.lay_ordered_comment_attitude).findViewById(R.id.lay_review_good).performClick();
        ((EditText) review.findViewById(R.id.et_ordered_comment)).setText("很干净");
        review.findViewById(R.id.lay_title_commit).performClick();
        Map<String, String> rated = waitForRequest("/app/merchant/service/form/order-revaluate");
        assertEquals("31", rated.get("formRecordId"));
        assertEquals("0", rated.get("quality"));
        assertEquals("1", rated.get("speed"));
        assertEquals("很干净", rated.get("comment"));
        // Robolectric does not pass the result back by itself, so the comment screen's code and
        // intent are handed to the detail page, which then hides the link.
        shadowOf(detail).receiveResult(toComment.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        assertEquals(View.GONE, comment.getVisibility());
    }

    @Test
    public void commitsOlderForm() {
        // The older reply uses string-typed attributes and explain_url in place of explainUrl.
        // Field 1 is a text input with a pattern, and field 2 lists its options comma-separated.
        server.answer("/app/merchant/service/bespoke/get-form-info", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"explain_url\":\"\",\"formsData\":[{\"id\":8,"
                + "\"name\":\"维修预约\",\"icon\":\"\",\"fields\":["
                + "{\"itemId\":\"1\",\"field\":\"联系电话\",\"fieldType\":\"1\",\"inputType\":\"1\",\"optionValue\":\"\",\"required\":\"0\","
                + "\"validation\":\"1\",\"validationType\":\"2\",\"defaultValue\":\"\",\"promptText\":\"请输入电话\","
                + "\"validationRegAndroid\":\"^1\\\\d{10}$\",\"uploadMore\":\"0\"},"
                + "{\"itemId\":\"2\",\"field\":\"维修项目\",\"fieldType\":\"2\",\"inputType\":\"2\",\"optionValue\":\"水管,电路,门窗\",\"required\":\"0\","
                + "\"validation\":\"0\",\"validationType\":\"0\",\"defaultValue\":\"\",\"promptText\":\"\",\"validationRegAndroid\":\"\",\"uploadMore\":\"0\"}]}]}}");
        server.answer("/app/merchant/service/bespoke/add-by-form", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");

        // The second id, 6, comes back as merchantServiceId in the post.
        ActivityOrderListOld.redirectToActivity(app, "物业维修", 4, 6);
        ActivityOrderListOld forms = Robolectric.buildActivity(ActivityOrderListOld.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView formList = forms.findViewById(R.id.lv_order_list);
        // The adapter stays null until the reply is read, hence the null check before counting.
        waitFor(() -> formList.getAdapter() != null && formList.getAdapter().getCount() == 2);
        formList.performItemClick(null, 1, 0);
        ActivityOrderOld order = Robolectric.buildActivity(ActivityOrderOld.class, shadowOf(forms).getNextStartedActivity()).setup().get();
        ViewGroup rows = order.findViewById(R.id.lay_order_content);
        ((EditText) rows.getChildAt(0).findViewById(R.id.et_order_row_input)).setText("13800001111");
        ViewGroup options = rows.getChildAt(1).findViewById(R.id.lay_order_row_select);
        // Both options are clicked and both are kept; they are posted joined with '+' in click
        // order.
        options.getChildAt(0).performClick();
        options.getChildAt(1).performClick();
        order.findViewById(R.id.lay_title_commit).performClick();
        Map<String, String> sent = waitForRequest("/app/merchant/service/bespoke/add-by-form");
        assertEquals("8", sent.get("formId"));
        assertEquals("6", sent.get("merchantServiceId"));
        // content decodes to text keyed by field title. It is checked by substring, so key order
        // and other fields don't matter, and the message shows the whole text on failure.
        String content = new String(Base64.decode(sent.get("content"), Base64.DEFAULT));
        assertTrue(content, content.contains("\"联系电话\":\"13800001111\"") && content.contains("\"维修项目\":\"水管+电路\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void picksOptions() throws Exception {
        List<ItemOrderSelect> list = new ArrayList<>();
        for (String name : new String[]{"上午", "下午", "晚上"}) {
            ItemOrderSelect item = new ItemOrderSelect();
            item.name = name;
            list.add(item);
        }
        // EditType is nested in the picker, so it is reached through reflection; the constant
        // second in declaration order is passed as the mode.
        Object check = Class.forName(ActivityOrderSelect.class.getName() + "$EditType").getEnumConstants()[1];
        // The title travels under the literal key intent_title.
        Intent intent = new Intent(app, ActivityOrderSelect.class)
                .putExtra(ActivityOrderSelect.INTENT_TYPE, (Serializable) check)
                .putExtra("intent_title", "上门时间")
                .putExtra(ActivityOrderSelect.INTENT_LIST, (Serializable) list)
                .putExtra(ActivityOrderSelect.INTENT_POSITION, 2);
        ActivityOrderSelect select = Robolectric.buildActivity(ActivityOrderSelect.class, intent).setup().get();
        assertEquals("上门时间", ((TextView) select.findViewById(R.id.tv_order_select_title)).getText().toString());
        ListView options = select.findViewById(R.id.lv_order_select_content);
        // Taps 0, 2, then 0 again: the repeat tap clears item 0, leaving only item 2 checked, as
        // asserted below.
        options.performItemClick(null, 0, 0);
        options.performItemClick(null, 2, 2);
        options.performItemClick(null, 0, 0);
        // Pressing back is what sets the result; the items come back serialized in the result
        // intent.
        select.onBackPressed();
        Intent result = shadowOf(select).getResultIntent();
        List<ItemOrderSelect> picked = (List<ItemOrderSelect>) result.getSerializableExtra(ActivityOrderSelect.INTENT_LIST);
        assertFalse(picked.get(0).isChecked);
        assertFalse(picked.get(1).isChecked);
        assertTrue(picked.get(2).isChecked);
        // The same position the intent carried comes back.
        assertEquals(2, result.getIntExtra(ActivityOrderSelect.INTENT_POSITION, -1));
    }
}
