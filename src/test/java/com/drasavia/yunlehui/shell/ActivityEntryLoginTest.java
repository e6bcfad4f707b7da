/*
 * Drives the login screen through its phone and password fields and commit button. It checks the
 * request sent to /app/login, the hint shown for refusals and empty input, and what is stored on
 * success. Each test opens a fresh screen, fills it with submit and reads results from the hint
 * view, the server's request log or SPUtils.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntryLogin;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Login: the right password stores the user with its sess and opens home; refusals and empty fields show their hints. */
public class ActivityEntryLoginTest extends AppTest {

    private ActivityEntryLogin login;

    /**
     * Kept in a field so that submit and hint act on the same screen that was opened.
     */
    private void open() {
        login = Robolectric.buildActivity(ActivityEntryLogin.class).setup().get();
    }

    private void submit(String phone, String password) {
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.tv_login_commit).performClick();
    }

    private String hint() {
        return ((TextView) login.findViewById(R.id.tv_login_hint)).getText().toString();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensHome() {
        // The success answer carries the sess beside the user; the test expects the sess under its
        // own key and the nickname as the current user's name.
        server.answer("/app/login", "{\"cn\":0,\"message\":\"登录成功\",\"data\":{\"sess\":\"sess-9\","
                + "\"user\":{\"id\":9,\"nickname\":\"小明\",\"phone\":\"13800000000\",\"communityId\":3}}}");
        open();
        submit("13800000000", "123456");
        Map<String, String> request = waitForRequest("/app/login");
        assertEquals("13800000000", request.get("username"));
        // The password goes out as the MD5 of the typed text, not as typed.
        assertEquals(StringUtils.md5("123456"), request.get("password"));
        waitFor(() -> login.isFinishing());
        assertEquals(ActivityHome.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("sess-9", SPUtils.getInstance().getString("sess", ""));
        assertEquals("小明", SPUtils.getInstance().getCurrentUser().name);
    }

    @Test
    public void unknownUserAndWrongPasswordShowTheirMessages() {
        open();
        // The answer is replaced before each submit, so cn 1 and then cn 2 each map to their own
        // hint even though the message is empty.
        server.answer("/app/login", "{\"cn\":1,\"message\":\"\",\"data\":{}}");
        submit("13800000001", "123456");
        waitFor(() -> hint().equals("用户不存在"));
        server.answer("/app/login", "{\"cn\":2,\"message\":\"\",\"data\":{}}");
        submit("13800000000", "654321");
        waitFor(() -> hint().equals("密码错误"));
        assertTrue(SPUtils.getInstance().getString("sess", "").isEmpty());
    }

    @Test
    public void emptyFieldIsRefusedWithoutAsking() {
        open();
        submit("", "123456");
        assertEquals("请输入手机号", hint());
        // A single space is refused like an empty field, so the password is checked after
        // trimming.
        submit("13800000000", " ");
        assertEquals("请输入密码", hint());
        // Neither empty case reached the server.
        assertTrue(server.requests("/app/login").isEmpty());
    }
}
