/*
 * Drives registration and password change, which share the /app/regsiter endpoint and are told
 * apart by fields: type 1 asks for a code, type 0 submits the form, and changePwd 1 marks a
 * password change. The register screen is reached as a user reaches it, by tapping the login
 * screen's link and building the intent that tap started. The password screen likewise starts from
 * the settings screen. Results are checked through the request log, toasts, the stored sess and
 * the next started activity.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntryLogin;
import com.drasavia.yunlehui.activity.ActivityEntryRegister;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivityPasswordModify;
import com.drasavia.yunlehui.activity.ActivitySetting;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import java.util.Map;

/** Register and change password: the code is requested with a countdown, the form goes to /app/regsiter. */
public class ActivityEntryRegisterTest extends AppTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the register page the way the login page does. */
    private ActivityEntryRegister openRegister() {
        // Builds the login screen only to click its register link, so the register screen gets
        // whatever extras the login screen puts on the intent.
        ActivityEntryLogin login = Robolectric.buildActivity(ActivityEntryLogin.class).setup().get();
        login.findViewById(R.id.tv_login_to_register).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityEntryRegister.class, intent).setup().get();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void codeIsRequestedAndCountsDown() {
        server.answer("/app/regsiter", "{\"cn\":0,\"message\":\"验证码已发送\",\"data\":{}}");
        ActivityEntryRegister register = openRegister();
        // Collects every text the code button shows, so both the start of the countdown and its
        // end can be checked.
        final List<String> shown = new ArrayList<>();
        ((TextView) register.findViewById(R.id.tv_register_get_code)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Called after each change of the button text; the first entry recorded is the first
            // countdown label.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        type(register, R.id.et_register_phone, "13800000000");
        register.findViewById(R.id.lay_register_get_code).performClick();
        Map<String, String> request = waitForRequest("/app/regsiter");
        // Asking for a code sends type 1 and the typed phone, with changePwd 0 because this is
        // registration.
        assertEquals("1", request.get("type"));
        assertEquals("13800000000", request.get("phone"));
        assertEquals("0", request.get("changePwd"));
        // Waits until the button shows its request label again, after the first label recorded was
        // 重新获取60, a countdown starting at 60.
        waitFor(() -> shown.contains("获取验证码"));
        assertEquals("重新获取60", shown.get(0));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerFormIsSubmittedAndHomeOpens() {
        // The answer's sess-12 is what the test later expects to find stored.
        server.answer("/app/regsiter", "{\"cn\":0,\"message\":\"注册成功\",\"data\":{\"id\":12,\"phone\":\"13800000000\",\"sess\":\"sess-12\"}}");
        ActivityEntryRegister register = openRegister();
        type(register, R.id.et_register_phone, "13800000000");
        type(register, R.id.et_register_code, "4321");
        type(register, R.id.et_register_password, "abc123");
        register.findViewById(R.id.tv_register_confirm).performClick();
        Map<String, String> request = waitForRequest("/app/regsiter");
        assertEquals("0", request.get("type"));
        assertEquals("13800000000", request.get("username"));
        assertEquals(StringUtils.md5("abc123"), request.get("password"));
        // The code goes out under the key verfiyCode.
        assertEquals("4321", request.get("verfiyCode"));
        assertEquals("0", request.get("changePwd"));
        waitFor(() -> "sess-12".equals(SPUtils.getInstance().getString("sess", "")));
        // Lets 2 seconds of fake time pass, as home is expected to have been started within that
        // time after the sess is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ActivityHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordModifySubmitsTheNewPassword() {
        ItemUser user = new ItemUser();
        user.id = 3;
        user.phone = "13800000003";
        user.sess = "sess-3";
        // The stored user's phone is what the password screen shows prefilled.
        SPUtils.getInstance().saveCurrentUser(user);
        server.answer("/app/regsiter", "{\"cn\":0,\"message\":\"密码已修改\",\"data\":{\"id\":3,\"phone\":\"13800000003\"}}");
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        setting.findViewById(R.id.lay_setting_password_modify).performClick();
        // Built from the intent the settings click started, as a user would reach it.
        ActivityPasswordModify modify = Robolectric.buildActivity(ActivityPasswordModify.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        assertEquals("13800000003", ((EditText) modify.findViewById(R.id.et_password_modify_phone)).getText().toString());
        type(modify, R.id.et_password_modify_code, "8765");
        type(modify, R.id.et_password_modify_password, "newpass");
        modify.findViewById(R.id.tv_password_modify_confirm).performClick();
        Map<String, String> request = waitForRequest("/app/regsiter");
        assertEquals("13800000003", request.get("username"));
        assertEquals(StringUtils.md5("newpass"), request.get("password"));
        assertEquals("8765", request.get("verfiyCode"));
        // changePwd 1 is what sets this request apart from registration, which sends 0.
        assertEquals("1", request.get("changePwd"));
        waitFor(modify::isFinishing);
        assertEquals("密码已修改", ShadowToast.getTextOfLatestToast());
    }
}
