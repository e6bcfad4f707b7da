/*
 * Starts the centre control with one room and one air conditioner, opens the smart home screen and
 * taps the AC tile to open ActivitySmartHomeAC. It then presses the mode, temperature-up and wind
 * keys. After each key the test waits until the device's state has changed before pressing the
 * next, and one-second sleeps keep the keys apart. The last request sent must be the wind key.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHomeAC;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivitySmartHomeACTest extends SmartHomeTest {

    @Test
    public void sendsModeTemperatureAndWindKeys() throws Exception {
        control.addRoom(1, "客厅");
        control.addAirCondition(31, "空调", 1, 1, 24, 2, 2, 1);
        control.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class)
                .putExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD, PASSWORD);
        ActivitySmartHome home = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
        View root = home.getWindow().getDecorView();
        // Each poll advances the main looper by two seconds so that delayed UI work runs, then
        // looks for the device name.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return findText(root, "空调") != null;
        });
        ((View) findText(root, "空调").getParent().getParent()).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySmartHomeAC.class.getName(), next.getComponent().getClassName());

        ActivitySmartHomeAC ac = Robolectric.buildActivity(ActivitySmartHomeAC.class, next).setup().get();
        // The screen shows the device's starting temperature before any key is pressed.
        assertEquals("24℃", ((TextView) ac.findViewById(R.id.smat_home_ac_temperature)).getText().toString());
        ac.findViewById(R.id.smart_home_ac_pattern).performClick();
        waitFor(() -> control.device(31).mode == 3);
        Thread.sleep(1000); // the screen ignores a key within a second of the last one
        ac.findViewById(R.id.smart_home_air_condition_btn_add).performClick();
        // One press of add raises the temperature by one, from 24 to 25, both on the device and on
        // the screen.
        waitFor(() -> control.device(31).temp == 25);
        assertEquals("25℃", ((TextView) ac.findViewById(R.id.smat_home_ac_temperature)).getText().toString());
        Thread.sleep(1000);
        ac.findViewById(R.id.smart_home_ac_wind_speed).performClick();
        waitFor(() -> control.device(31).wind == 3);
        // The last request, cut at the first #, must be the wind key for id 31 with control type 3
        // and key number 3; the part after # is not compared.
        assertEquals("SETAIRCONDITIONSCLIENTREQ:(id,31,ControlType,3,KeyNumber,3)",
                control.requests().get(control.requests().size() - 1).split("#")[0]);
    }
}
