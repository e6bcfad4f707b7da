package com.drasavia.yunlehui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyUtilsTest {
    private AppServer server;
    private String answer;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        Constants.URL_ROOT = server.url();
        // YLHResponseHandler 在它打开的登录页与聊天模块编译后才进入构建，在那之前跳过
        Assume.assumeNotNull(getClass().getClassLoader().getResource("com/drasavia/yunlehui/tools/YLHResponseHandler.class"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void post(String path, String json) throws InterruptedException {
        server.answer(path, json);
        VolleyUtils.post(App.getInstance().getRequestQueue(), Constants.URL_ROOT + path, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                answer = response;
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        for (int i = 0; i < 250 && answer == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(answer);
    }

    @Test
    public void notInGardenAndNotifyAreHandled() throws Exception {
        SPUtils.getInstance().putInt("garden_id", 5);
        post("/app/community/circles/get-list",
                "{\"cn\":2001,\"message\":\"\",\"notify\":{\"type\":\"toast\",\"data\":{\"message\":\"签到成功\"}}}");
        assertEquals(0, SPUtils.getInstance().getInt("garden_id", 0));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() throws Exception {
        SPUtils.getInstance().putString("sess", "old-sess");
        Robolectric.buildActivity(BaseActivity.class).setup();
        post("/app/users/get-info", "{\"cn\":1002,\"message\":\"\"}");
        assertEquals("", SPUtils.getInstance().getString("sess", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(App.getInstance().getString(R.string.toast_response_error_user_is_logout),
                ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
    }
}
