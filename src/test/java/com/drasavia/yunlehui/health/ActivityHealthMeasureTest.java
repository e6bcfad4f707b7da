/*
 * Robolectric tests of the health measuring screen with simulated Bluetooth LE meters. The first
 * covers a blood pressure reading that is shown coloured and uploaded, followed by an error
 * packet. The second covers a location permission granted only after the screen is recreated, and
 * the third two blood sugar readings after one period pick. Each test starts from openMeasure,
 * which opens the screen for person 7. Each then drives a meter through advertise,
 * acceptConnection, the last frame written and notify packets.
 */
package com.drasavia.yunlehui.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthMeasure;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.fragment.FragmentHealthMeasureBloodPressure;
import com.drasavia.yunlehui.health.fragment.FragmentHealthMeasureBloodSugar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

public class ActivityHealthMeasureTest extends AppTest {
    /**
     * The service and characteristic UUIDs every simulated meter here offers: the app writes to
     * CH_WRITE, and the meter answers on CH_NOTIFY.
     */
    private static final String SERVICE = "00001000-0000-1000-8000-00805f9b34fb";
    private static final String CH_WRITE = "00001001-0000-1000-8000-00805f9b34fb";
    private static final String CH_NOTIFY = "00001002-0000-1000-8000-00805f9b34fb";

    private ActivityController<ActivityHealthMeasure> controller;
    private ActivityHealthMeasure activity;

    @Before
    public void openMeasure() {
        SimulatedBleDevice.bluetoothOn();
        // The answer to the archive upload that each reading posts to.
        server.answer("/app/user/health/add-archives", "{\"cn\":0,\"message\":\"ok\",\"data\":{}}");
        ItemHealthPerson person = new ItemHealthPerson();
        person.id = 7;
        person.name = "张三";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is built from the intent the redirect started, so its extras carry the
        // person.
        ActivityHealthMeasure.redirectToActivity(home, person);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(ActivityHealthMeasure.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void closeMeasure() {
        controller.pause().stop().destroy();
    }

    /**
     * Runs the tasks due on the main looper, letting Bluetooth callbacks and UI updates land
     * before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page (fragment) of the pager that is of the given class. */
    private android.view.View page(Class<?> type) {
        // Returns the view of the first fragment of the given class. When there is none, an
        // AssertionError names the class.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type);
    }

    @Test
    public void bloodPressureMeterIsReadShownAndPosted() throws Exception {
        android.view.View page = page(FragmentHealthMeasureBloodPressure.class);
        SimulatedBleDevice meter = new SimulatedBleDevice("00:11:22:33:44:01", "Bioland-BPM", SERVICE, CH_WRITE, CH_NOTIFY);
        // The measure click starts a scan; the meter is then seen, asked to connect and accepted.
        page.findViewById(R.id.iv_health_measure_measure).performClick();
        idle();
        meter.advertise();
        idle();
        assertTrue(meter.connectRequested());
        meter.acceptConnection();
        idle();

        // the app sets the meter's clock: 5A 0A 01 YY MM DD hh mm ss checksum, month 1-based
        byte[] frame = meter.lastWritten();
        assertEquals(10, frame.length);
        assertEquals(0x5A, frame[0] & 0xff);
        assertEquals(0x0A, frame[1]);
        assertEquals(0x01, frame[2]);
        // Only the leading bytes, the month and the checksum are checked; for a date in March,
        // frame[4] is 3.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, frame[4]);
        int sum = 0;
        // The checksum is the low byte of the sum of bytes 0 to 8, so a sum of 0x1F3 gives 0xF3.
        // Both sides are masked so the signed byte compares as 0 to 255.
        for (int i = 0; i < 9; i++) sum += frame[i] & 0xff;
        assertEquals(sum & 0xff, frame[9] & 0xff);

        // result packet: systolic [9], diastolic [11], pulse [12]
        meter.notify(CH_NOTIFY, 0x55, 0x0E, 0x03, 0, 0, 0, 0, 0, 0, 150, 0, 85, 72, 0);
        // The posted values are those bytes unchanged: 150, 85 and 72.
        Map<String, String> sent = waitForRequest("/app/user/health/add-archives");
        // type is 1 for blood pressure and 2 for blood sugar in the test below; healthUserId is
        // person 7 from openMeasure.
        assertEquals("1", sent.get("type"));
        assertEquals("7", sent.get("healthUserId"));
        JSONObject data = new JSONObject(sent.get("data"));
        assertEquals(150, data.getInt("sbp"));
        assertEquals(85, data.getInt("dbp"));
        assertEquals(72, data.getInt("heartRate"));
        assertEquals("150mmHg", ((TextView) page.findViewById(R.id.tv_health_measure_value_sbp)).getText().toString());
        // Systolic 150 is shown in orange and diastolic 85 in green.
        assertEquals(ContextCompat.getColor(activity, R.color.health_base_orange), ((TextView) page.findViewById(R.id.tv_health_measure_value_sbp)).getCurrentTextColor());
        assertEquals("85mmHg", ((TextView) page.findViewById(R.id.tv_health_measure_value_dbp)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.health_base_green), ((TextView) page.findViewById(R.id.tv_health_measure_value_dbp)).getCurrentTextColor());
        assertEquals("72次/分", ((TextView) page.findViewById(R.id.tv_health_measure_value_heart_rate)).getText().toString());

        // a second measurement ends in an error packet: its message is shown
        page.findViewById(R.id.iv_health_measure_measure).performClick();
        idle();
        meter.advertise();
        idle();
        // The new measure click asks the meter for a second connection.
        assertEquals(2, meter.connections());
        meter.acceptConnection();
        idle();
        meter.notify(CH_NOTIFY, 0x55, 0x05, 0xEE, 0x03, 0);
        idle();
        // The error reading is toasted but not uploaded, so there is still just the first upload.
        assertEquals("测量不到有效的脉搏", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests("/app/user/health/add-archives").size());
    }

    @Test
    public void locationGrantedAfterTheScreenTurnsStartsTheScan() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is denied, so the measure click goes through a permission request instead of a
        // scan.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        page(FragmentHealthMeasureBloodPressure.class).findViewById(R.id.iv_health_measure_measure).performClick();
        idle();
        // The activity is recreated as on rotation; the retained fragment and its pending request
        // survive it.
        activity = controller.recreate().get();
        idle();

        // the system answers the request that was made before the turn
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivers the system's answer straight to the retained fragment, found by its tag, with
        // its request code 0x5050.
        activity.getFragmentManager().findFragmentByTag("fast_permissions").onRequestPermissionsResult(0x5050,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // A registered LE scan callback shows that the granted answer started the scan in the
        // recreated screen.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bloodSugarMeterIsReadAfterThePeriodIsPickedTwice() throws Exception {
        // The switch moves the pager to the blood sugar page.
        page(FragmentHealthMeasureBloodPressure.class).findViewById(R.id.iv_health_measure_switch).performClick();
        idle();
        android.view.View page = page(FragmentHealthMeasureBloodSugar.class);
        SimulatedBleDevice meter = new SimulatedBleDevice("00:11:22:33:44:02", "Bioland-BGM", SERVICE, CH_WRITE, CH_NOTIFY);
        page.findViewById(R.id.iv_health_measure_measure).performClick();   // no period yet: the picker opens
        idle();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirms the period picker as it opens; both uploads below expect measureTime 空腹.
        picker.findViewById(R.id.tv_health_measure_blood_sugar_period_picker_confirm).performClick();
        idle();

        // Two rounds share the one period picked above.
        for (int round = 1; round <= 2; round++) {
            meter.advertise();
            idle();
            // connections counts every connection the meter has had, so it equals the round.
            assertEquals(round, meter.connections());
            meter.acceptConnection();
            idle();
            // 5A 0B 05 YY MM DD hh mm + checksum, month 1-based
            byte[] frame = meter.lastWritten();
            assertEquals(0x5A, frame[0] & 0xff);
            assertEquals(0x0B, frame[1]);
            assertEquals(0x05, frame[2]);
            assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, frame[4]);

            // The expected 7.0 and 5.4 match mg/dL divided by about 18: 126/18 = 7.0 and 97/18 ≈
            // 5.39.
            int mgdl = round == 1 ? 126 : 97;   // 7.0 and 5.4 mmol/L
            // The reading is two bytes, low first, at [9] and [10], so 126 goes as 126, 0.
            meter.notify(CH_NOTIFY, 0x55, 0x0E, 0x03, 0, 0, 0, 0, 0, 0, mgdl % 256, mgdl / 256, 0, 0, 0);
            final int expected = round;
            // Copied to a final local so the lambda can read it; the round's own upload sits at
            // index round - 1.
            waitFor(() -> server.requests("/app/user/health/add-archives").size() == expected);
            Map<String, String> sent = server.requests("/app/user/health/add-archives").get(round - 1).fields;
            assertEquals("2", sent.get("type"));
            JSONObject data = new JSONObject(sent.get("data"));
            assertEquals(round == 1 ? 7.0 : 5.4, data.getDouble("bloodSugar"), 0.001);
            assertEquals("空腹", data.getString("measureTime"));
            TextView value = (TextView) page.findViewById(R.id.tv_health_measure_value_blood_sugar);
            // 7.0 shows as 7mmol/L without the trailing zero and in orange, while 5.4 shows in
            // green.
            assertEquals(round == 1 ? "7mmol/L" : "5.4mmol/L", value.getText().toString());
            assertEquals(ContextCompat.getColor(activity, round == 1 ? R.color.health_base_orange : R.color.health_base_green), value.getCurrentTextColor());

            meter.switchOff();        // the meter turns itself off after a measurement
            idle();
            // Only after the first round is measure clicked again for the second.
            if (round == 1) {
                page.findViewById(R.id.iv_health_measure_measure).performClick();
                idle();
            }
        }
    }
}
