/*
 * Sets up two rooms, a lamp that is off and a socket that is on. The smart home screen shows the
 * rooms as tabs, asks for the first room's devices and shows the lamp as off. Tapping the lamp
 * sends a set-lamp request carrying the user's phone; the control records state 1, and the tile
 * then shows the lamp as on.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class FragmentSmartHomeControlTest extends SmartHomeTest {

    private static String statusOf(View root, String device) {
        // The status text sits in the same tile as the name text, so the tile is the name's
        // parent.
        View tile = (View) findText(root, device).getParent();
        return ((TextView) tile.findViewById(R.id.tv_smart_home_control_item_status)).getText().toString();
    }

    @Test
    public void roomsAreTabsAndALampSwitchShowsTheNotifiedState() throws Exception {
        control.addRoom(1, "客厅");
        control.addRoom(2, "卧室");
        control.addDevice("LAMP", 11, "台灯", 1, 0);
        control.addDevice("SWITCH", 21, "插座", 2, 1);
        control.start();
        // Every media data source gets a 100 ms duration and no preparation delay, so any player
        // the screen creates can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class)
                .putExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD, PASSWORD);
        ActivitySmartHome activity = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        waitFor(() -> findText(root, "卧室") != null);
        // The first request asks for the devices of room 1, the first tab.
        waitFor(() -> control.requests().stream().anyMatch(r -> r.startsWith("GETDEVICEBYROOMIDREQ:(id,1)")));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return findText(root, "台灯") != null;
        });
        assertEquals("关", statusOf(root, "台灯"));
        assertTrue(findText(root, "客厅") != null);

        ((View) findText(root, "台灯").getParent().getParent()).performClick();
        waitFor(() -> control.device(11).state == 1);
        // The request carries the user's phone between # signs after the command.
        assertTrue(control.requests().stream().anyMatch(r -> r.startsWith("SETLAMPSCLIENTREQ:(id,11,state,1)#" + PHONE + "#")));
        waitFor(() -> "开".equals(statusOf(root, "台灯")));
    }
}
