/*
 * Runs VolleyUtils.post against the AppTest server through the app's request queue and checks how
 * replies carrying cn codes are handled. A cn 2001 reply should reset the stored garden_id and
 * show the toast given in notify. A cn 1002 reply should clear the stored sess and show the
 * logged-out dialog.
 */
package com.drasavia.yunlehui.tools;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.android.volley.VolleyError;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VolleyUtilsTest extends AppTest {
    /**
     * The body passed to onSuccess, or null until then; JUnit makes a new instance for each test,
     * so it starts null.
     */
    private String answer;

    /**
     * Registers the canned JSON for path and posts with no parameters. It then blocks until
     * onSuccess has set answer, so the checks after a call run after the listener was reached.
     */
    private void post(String path, String json) {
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
        waitFor(() -> answer != null);
    }

    @Test
    public void notInGardenAndNotifyAreHandled() {
        // Starts from a nonzero id, so reading 0 afterwards shows the reply cleared it rather than
        // the default being returned.
        SPUtils.getInstance().putInt("garden_id", 5);
        post("/app/community/circles/get-list",
                "{\"cn\":2001,\"message\":\"\",\"notify\":{\"type\":\"toast\",\"data\":{\"message\":\"签到成功\"}}}");
        assertEquals(0, SPUtils.getInstance().getInt("garden_id", 0));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutUserIsAskedToLogIn() {
        SPUtils.getInstance().putString("sess", "old-sess");
        // There is an activity on screen before the reply arrives, so the dialog has one to appear
        // over.
        Robolectric.buildActivity(BaseActivity.class).setup();
        post("/app/users/get-info", "{\"cn\":1002,\"message\":\"\"}");
        assertEquals("", SPUtils.getInstance().getString("sess", ""));
        assertEquals(App.getInstance().getString(R.string.toast_response_error_user_is_logout),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString());
    }
}
