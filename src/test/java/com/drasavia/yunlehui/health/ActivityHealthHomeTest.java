/*
 * Drives the health home screen under Robolectric against a stubbed server. Each test registers
 * canned JSON per path, opens the home activity through its own redirect method, then clicks
 * through views, checking both the text shown and the fields of the requests the app sends. The
 * first test walks the member tab: member pages, sharing, the member list, creating, editing and
 * deleting. The second opens the exercise tab, waits for its two lists, then plays a wristband
 * over the simulated Bluetooth device and checks the decoded values. The helper next only works
 * after a click has started an activity from the given one.
 */
package com.drasavia.yunlehui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthHome;
import com.drasavia.yunlehui.health.activity.ActivityHealthPersonDetail;
import com.drasavia.yunlehui.health.activity.ActivityHealthPersonList;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeExercise;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeExerciseList;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeHealth;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeHealthPerson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.DecodeHintType;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivityHealthHomeTest extends AppTest {

    /**
     * Member list answer shared by both tests: member 7 reads 120/80 with sugar 5.0 and member 8
     * reads 150/95 with sugar 7.2. The first test expects these rated healthy and sub-healthy, and
     * expects id 7 in both the share link and the delete request.
     */
    private static final String MEMBERS = "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
            + "{\"id\":7,\"userId\":1,\"realname\":\"张三\",\"avatar\":\"\",\"sex\":1,\"dateOfBirth\":0,\"stature\":170,\"weight\":60,"
            + "\"bloodPressure\":{\"insertTime\":1700000000,\"args\":{\"sbp\":120,\"dbp\":80,\"heartRate\":70}},"
            + "\"bloodSugar\":{\"insertTime\":1700000000,\"args\":{\"bloodSugar\":5.0}}},"
            + "{\"id\":8,\"userId\":1,\"realname\":\"李四\",\"avatar\":\"\",\"sex\":2,\"dateOfBirth\":0,\"stature\":160,\"weight\":50,"
            + "\"bloodPressure\":{\"insertTime\":1700000000,\"args\":{\"sbp\":150,\"dbp\":95,\"heartRate\":88}},"
            + "\"bloodSugar\":{\"insertTime\":1700000000,\"args\":{\"bloodSugar\":7.2}}}]}}";

    private Activity open(Class<? extends Activity> type, Intent intent) {
        // setup runs the whole start-up lifecycle, so the views exist when the caller inspects
        // them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the intent most recently started from the given activity and fails unless it targets
     * type. It then opens an activity with that same intent, so anything the app put into it
     * carries over; if nothing was started, the null intent makes this throw.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(open(type, intent));
    }

    private ActivityHealthHome openHome() {
        // The home screen builds its own launch intent from the application context, so the test
        // enters through the same path the app uses.
        ActivityHealthHome.redirectToActivity(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (ActivityHealthHome) open(ActivityHealthHome.class, intent);
    }

    /**
     * Returns the first fragment of the given class, or null; the null check covers a manager
     * whose fragment list is null.
     */
    private static Fragment fragment(android.support.v4.app.FragmentManager fm, Class<?> type) {
        if (fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f)) return f;
            }
        }
        return null;
    }

    @Test
    public void familyMembersAreListedSharedAddedEditedAndDeleted() throws Exception {
        // The answers must be registered before openHome, because the member pages fill in from
        // the list request with no further click.
        server.answer("/app/user/health/get-archives-user-record-list", MEMBERS);
        server.answer("/app/user/health/add-edit-archives", "{\"cn\":0,\"message\":\"保存成功\",\"data\":{}}");
        server.answer("/app/user/health/delete-archives", "{\"cn\":0,\"message\":\"删除成功\",\"data\":{}}");
        ActivityHealthHome home = openHome();
        Fragment health = fragment(home.getSupportFragmentManager(), FragmentHealthHomeHealth.class);

        // the health tab shows one page per member
        Map<String, View> pages = new HashMap<>();
        // Pages appear asynchronously, so the map is rebuilt on every poll and keyed by the name
        // each page shows. A page whose view does not exist yet is skipped.
        waitFor(() -> {
            pages.clear();
            for (Fragment f : health.getChildFragmentManager().getFragments()) {
                if (f instanceof FragmentHealthHomeHealthPerson && f.getView() != null) {
                    pages.put(((TextView) f.getView().findViewById(R.id.tv_health_name)).getText().toString(), f.getView());
                }
            }
            return pages.containsKey("张三") && pages.containsKey("李四");
        });
        View first = pages.get("张三");
        // Pressure is shown as systolic/diastolic. The rating for 120/80 is 健康 (healthy), while
        // 150/95 on the second page rates 亚健康 (sub-healthy); the selected health tab label is
        // green.
        assertEquals("120/80", ((TextView) first.findViewById(R.id.tv_health_blood_pressure_value)).getText().toString());
        assertEquals("健康", ((TextView) first.findViewById(R.id.tv_health_status)).getText().toString());
        assertEquals("亚健康", ((TextView) pages.get("李四").findViewById(R.id.tv_health_status)).getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.health_base_green),
                ((TextView) home.findViewById(R.id.tv_health_home_tab_health)).getCurrentTextColor());

        // share: the dialog's QR code holds the member's share page; sharing to WeChat completes
        first.findViewById(R.id.iv_health_share).performClick();
        // The share dialog's QR bitmap is copied into a pixel array and decoded with ZXing. The
        // PURE_BARCODE hint is used because the image holds only the code.
        Dialog share = ShadowDialog.getLatestDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_health_share_person_dialog_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text must be the stub server's base URL plus the share path ending in member
        // id 7.
        assertEquals(server.url() + "/app/page/user/health/share/7", text);
        share.findViewById(R.id.lay_health_share_person_dialog_wechat).performClick();
        // Idling the main looper runs the work queued by the WeChat click, after which no dialog
        // remains showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(share.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // management: the member list, then a new member
        health.getView().findViewById(R.id.lay_title_health_management).performClick();
        // Management starts the member list, which loads the same two-member answer.
        ActivityHealthPersonList list = next(home, ActivityHealthPersonList.class);
        ListView lv = (ListView) list.findViewById(R.id.lv_health_person_list);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        list.findViewById(R.id.lay_health_person_list_add).performClick();
        ActivityHealthPersonDetail create = next(list, ActivityHealthPersonDetail.class);
        ((EditText) create.findViewById(R.id.et_health_person_detail_name)).setText("王五");
        // The test expects male to be sent as sex 1. The height row opens an input dialog, and the
        // confirmed 175 is shown as 175cm.
        create.findViewById(R.id.lay_health_person_detail_sex_male).performClick();
        create.findViewById(R.id.lay_health_person_detail_height).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_dialog_content)).setText("175");
        edit.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals("175cm", ((TextView) create.findViewById(R.id.tv_health_person_detail_height)).getText().toString());
        create.findViewById(R.id.lay_title_save).performClick();
        Map<String, String> saved = waitForRequest("/app/user/health/add-edit-archives");
        assertEquals("王五", saved.get("realname"));
        assertEquals("1", saved.get("sex"));
        assertEquals("175", saved.get("stature"));
        // A new member is saved with healthUserId 0, while the delete below sends 7; after saving,
        // the detail screen finishes.
        assertEquals("0", saved.get("healthUserId"));
        assertTrue(create.isFinishing());

        // edit the first member from its row, and delete it
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.iv_health_person_list_item_edit).performClick();
        ActivityHealthPersonDetail editPerson = next(list, ActivityHealthPersonDetail.class);
        assertEquals("张三", ((EditText) editPerson.findViewById(R.id.et_health_person_detail_name)).getText().toString());
        assertEquals("170cm", ((TextView) editPerson.findViewById(R.id.tv_health_person_detail_height)).getText().toString());
        editPerson.findViewById(R.id.lay_health_person_detail_delete).performClick();
        assertEquals("7", waitForRequest("/app/user/health/delete-archives").get("healthUserId"));
        assertTrue(editPerson.isFinishing());
    }

    @Test
    public void exerciseReadsTheWristbandUploadsAndLists() throws Exception {
        // Bluetooth must be on and scan permissions granted before the home screen opens.
        SimulatedBleDevice.bluetoothOn();
        server.answer("/app/user/health/get-archives-user-record-list", MEMBERS);
        server.answer("/app/user/motion/get-every-day-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
                + "{\"insertTime\":1700000000,\"step\":8000,\"distance\":5600,\"kll\":300,\"heartRate\":0,\"status\":0,\"date\":\"11月14日\"}]}}");
        server.answer("/app/user/motion/get-list", "{\"cn\":0,\"message\":\"ok\",\"data\":{\"list\":["
                + "{\"insertTime\":1700000000,\"step\":0,\"distance\":0,\"kll\":0,\"heartRate\":72,\"date\":\"11月14日\"},"
                + "{\"insertTime\":1700003600,\"step\":0,\"distance\":0,\"kll\":0,\"heartRate\":80,\"date\":\"11月14日\"}]}}");
        server.answer("/app/user/motion/add-record", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        ActivityHealthHome home = openHome();
        home.findViewById(R.id.tv_health_home_tab_exercise).performClick();
        // Idling lets the tab switch add the exercise fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment exercise = fragment(home.getSupportFragmentManager(), FragmentHealthHomeExercise.class);
        View view = exercise.getView();

        // the steps and heart-rate lists
        Map<String, Integer> counts = new HashMap<>();
        waitFor(() -> {
            for (Fragment f : exercise.getChildFragmentManager().getFragments()) {
                if (f instanceof FragmentHealthHomeExerciseList && f.getView() != null) {
                    ListView lv = (ListView) f.getView().findViewById(R.id.lv_health_home_exercise_list);
                    // Each list is keyed by its args_type argument, and footers are excluded from
                    // the count. One step row and two heart-rate rows match the two stubbed
                    // answers.
                    counts.put(f.getArguments().getSerializable("args_type").toString(), lv.getAdapter().getCount() - lv.getFooterViewsCount());
                }
            }
            return Integer.valueOf(1).equals(counts.get("Steps")) && Integer.valueOf(2).equals(counts.get("HeartRate"));
        });

        // sync with the wristband
        SimulatedBleDevice band = new SimulatedBleDevice("00:11:22:33:44:03", "HPLUS-A1", "14701820-620a-3973-7c78-9cfff0876abd",
                "14702856-620a-3973-7c78-9cfff0876abd", "14702853-620a-3973-7c78-9cfff0876abd");
        // The band was built before this click, so its connection interceptor is in place when the
        // app connects. Each idle lets the app react before the band's next step.
        view.findViewById(R.id.lay_health_home_exercise_connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        band.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        band.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        // date frame, then time frame: 09 hh mm ss
        byte[] time = band.lastWritten();
        assertEquals(4, time.length);
        assertEquals(0x09, time[0]);
        // the band's 15-byte data: steps [1..2], distance [3..4], calories [5..6]+[7..8], heart rate [11], low byte first
        band.notify("14702853-620a-3973-7c78-9cfff0876abd", 0x33, 0xD2, 0x04, 0x2C, 0x01, 0x28, 0x00, 0x0A, 0x00, 80, 0, 76, 0, 0, 0);
        Map<String, String> sent = waitForRequest("/app/user/motion/add-record");
        assertEquals("1234", sent.get("step"));
        assertEquals("50", sent.get("kll"));
        assertEquals("76", sent.get("heartRate"));
        assertEquals("1234", ((TextView) view.findViewById(R.id.tv_health_home_exercise_steps)).getText().toString());
        assertEquals("76", ((TextView) view.findViewById(R.id.tv_health_home_exercise_heart_rate)).getText().toString());
        // The decoded values are also shown on the tab, and its value area becomes visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.lay_health_home_exercise_values).getVisibility());
    }
}
