/*
 * Checks the store screen's login-then-load sequence. The test saves a current user with id 42 and
 * stubs the login endpoint. The store must send that userId with a 32-character sign, store the
 * returned message as an sp_sid cookie for the base url, and load the mall page under that base.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityYunsiteStore;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class ActivityYunsiteStoreTest extends AppTest {

    @Test
    public void logsInAndOpensTheStorePage() {
        // The saved user's id is what the login request must carry as userId.
        ItemUser user = new ItemUser();
        user.id = 42;
        SPUtils.getInstance().saveCurrentUser(user);
        // The login reply's message, sid-1, is the value expected in the sp_sid cookie.
        server.answer("/wxapps/yunlh/login", "{\"code\":0,\"message\":\"sid-1\"}");
        Application app = RuntimeEnvironment.getApplication();
        ActivityYunsiteStore.redirectToActivity(app, server.url(), "商城");
        ActivityYunsiteStore store = Robolectric.buildActivity(ActivityYunsiteStore.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        Map<String, String> login = waitForRequest("/wxapps/yunlh/login");
        assertEquals("42", login.get("userId"));
        // Only the sign's length is checked; 32 characters is the length of a hex MD5 digest.
        assertEquals(32, login.get("sign").length());
        WebView web = store.findViewById(R.id.wv_browser_content);
        // The mall path is appended to the base url passed to redirectToActivity.
        assertEquals(server.url() + "/wxapps/mall", shadowOf(web).getLastLoadedUrl());
        assertEquals("sp_sid=sid-1", CookieManager.getInstance().getCookie(server.url()));
    }
}
