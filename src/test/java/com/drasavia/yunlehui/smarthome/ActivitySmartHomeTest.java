/*
 * Checks that the smart-home screen reports a dropped MQTT connection and recovers without
 * blocking the UI. It starts the test control with one room and one device, launches the activity
 * with the broker password and waits for the device to appear. Then it stops the broker and
 * expects an alert dialog, a cleared device list and a retry prompt. Finally, a socket on the
 * broker's port accepts the retry but never answers, and the test checks that the confirm click
 * returns quickly.
 */
package com.drasavia.yunlehui.smarthome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHome;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ActivitySmartHomeTest extends SmartHomeTest {

    @Test
    public void aLostConnectionIsToldToTheUser() throws Exception {
        control.addRoom(1, "客厅");
        control.addDevice("LAMP", 11, "台灯", 1, 0);
        control.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class)
                .putExtra(ActivitySmartHome.INTENT_MQTT_PASSWORD, PASSWORD);
        ActivitySmartHome activity = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Each poll moves the Robolectric main looper 2 seconds ahead so that posted and delayed
        // UI work actually runs.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return findText(root, "台灯") != null;
        });

        broker.stopServer();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "你的手机迷路了"));
        // the room's devices are cleared and the page offers to get them again
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return findText(root, "连接失败，点击重新获取设备") != null && findText(root, "台灯") == null;
        });

        // the broker's address takes the connection and answers nothing: the screen stays free while the app waits
        try (ServerSocket silent = new ServerSocket(URI.create(SmartHomeMsgUtils.host).getPort())) {
            // If the app never connects, accept throws SocketTimeoutException after 10 seconds, so
            // the test fails instead of hanging.
            silent.setSoTimeout(10000);
            long start = System.currentTimeMillis();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
            // The click must return within 5 seconds, even though the silent socket stalls the
            // connection, so the reconnect cannot run on the main thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // Accepting proves the retry really reached the broker's address.
            silent.accept().close();
        }
    }
}
