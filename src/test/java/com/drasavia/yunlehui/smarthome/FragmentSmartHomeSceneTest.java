/*
 * Sets up two scenes, one with state 0 and one with state 1. The scene tab lists them. Tapping the
 * first scene sends a set-scene request that turns it on. After one second of looper time the list
 * shows the new state.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FragmentSmartHomeSceneTest extends SmartHomeTest {

    @Test
    public void listsTheScenesAndSwitchesOne() throws Exception {
        control.addRoom(1, "客厅");
        control.addScene(1000, "出门", 0);
        control.addScene(1001, "在家", 1);
        control.start();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class)
                .putExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD, PASSWORD);
        ActivitySmartHome activity = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.tv_smart_home_scene).performClick();
        // Half a second of looper time lets the tab switch and its page run before the list is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> findText(root, "出门") != null && findText(root, "在家") != null);
        ListView list = activity.findViewById(R.id.lv_smart_home_scene);
        // Row 0 is scene 1000, whose state starts at 0 and is shown as off.
        assertEquals("关", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_smart_home_scene_state)).getText().toString());

        shadowOf(list).performItemClick(0);
        // The control records state 1 for scene 1000 once the request reaches it.
        waitFor(() -> control.scene(1000).state == 1);
        assertTrue(control.requests().stream().anyMatch(r -> r.startsWith("SETSCENESCLIENTREQ:(id,1000,state,1)#")));
        // a second later the screen asks for the scenes again and shows the new state
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "开".equals(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_smart_home_scene_state)).getText().toString()));
    }
}
