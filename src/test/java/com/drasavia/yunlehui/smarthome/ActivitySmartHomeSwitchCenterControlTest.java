/*
 * Covers two ways into ActivitySmartHomeSwitchCenterControl. With nothing stored, the screen loads
 * the centre controls from URL_SMART and lists them. Picking one starts ActivitySmartHome with
 * that control's MQTT password, stores the control as current and finishes. With a control already
 * stored, the screen starts ActivitySmartHome at once with the stored password and makes no
 * request to /smart.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHomeChoose;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHomeSwitchCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivitySmartHomeSwitchCenterControlTest extends AppTest {

    @Test
    public void listsTheCentreControlsAndKeepsTheChosenOne() {
        // URL_SMART is pointed at the test server before any screen reads it, so the list request
        // is answered by the /smart reply below.
        Constants.URL_SMART = server.url() + "/smart";
        server.answer("/smart", "{\"cn\":0,\"message\":\"获取成功\",\"data\":{\"list\":["
                + "{\"id\":7,\"name\":\"我的家\",\"topicPublish\":\"home/7/app\",\"topicSubscribe\":\"home/7/control\",\"mqttPassword\":\"p7\"},"
                + "{\"id\":8,\"name\":\"父母家\",\"topicPublish\":\"home/8/app\",\"topicSubscribe\":\"home/8/control\",\"mqttPassword\":\"p8\"}]}}");
        ActivitySmartHomeChoose choose = Robolectric.buildActivity(ActivitySmartHomeChoose.class).setup().get();
        // The chooser's choose_smart_home view opens the switch screen, whose intent is then used
        // to build that screen.
        choose.findViewById(R.id.choose_smart_home).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(ActivitySmartHomeSwitchCenterControl.class.getName(), next.getComponent().getClassName());

        ActivitySmartHomeSwitchCenterControl activity = Robolectric.buildActivity(ActivitySmartHomeSwitchCenterControl.class, next).setup().get();
        ListView list = activity.findViewById(R.id.lv_smart_home_center_control);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Lays out the list's rows so that performItemClick has a row at position 1.
        shadowOf(list).populateItems();
        assertEquals("父母家", ((ItemSmartHomeCenterControl) list.getAdapter().getItem(1)).name);

        // Position 1 is the second entry: its password goes into the intent, and its publish topic
        // becomes that of the stored current control.
        shadowOf(list).performItemClick(1);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySmartHome.class.getName(), home.getComponent().getClassName());
        assertEquals("p8", home.getStringExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD));
        assertEquals("home/8/app", ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredCentreControlGoesStraightToTheSmartHome() {
        // Only the id and password are set, and only the password is checked later; having any
        // stored control makes the screen skip the list.
        ItemSmartHomeCenterControl item = new ItemSmartHomeCenterControl();
        item.id = 7;
        item.mqqttPassword = "p7";
        ItemSmartHomeCenterControl.saveCurrentCenterControlInfo(item);

        ActivitySmartHomeSwitchCenterControl activity = Robolectric.buildActivity(ActivitySmartHomeSwitchCenterControl.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHomeSwitchCenterControl.class)).setup().get();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySmartHome.class.getName(), home.getComponent().getClassName());
        assertEquals("p7", home.getStringExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD));
        assertTrue(activity.isFinishing());
        // No request at all to /smart shows that the stored control is used instead of loading the
        // list.
        assertTrue(server.requests("/smart").isEmpty());
    }
}
