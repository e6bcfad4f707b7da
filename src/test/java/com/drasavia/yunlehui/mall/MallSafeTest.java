/*
 * Sets the card's pay password from the security screen. With no password set, the screen sends
 * the user to confirm the phone by SMS code and then to enter the new password twice. The saved
 * current user supplies the phone the validation screen shows, and each server call has a canned
 * success answer.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.mall.activity.ActivityMallSafe;
import com.drasavia.yunlehui.mall.activity.ActivityMallSafePassword;
import com.drasavia.yunlehui.mall.activity.ActivityMallSafeValidatePhone;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MallSafeTest extends AppTest {

    @Test
    public void safePasswordIsSetAfterThePhoneIsValidated() {
        // The phone saved here is what the validation screen must show, so the user has to be
        // saved before that screen opens.
        ItemUser user = new ItemUser();
        user.id = 1;
        user.phone = "13800000000";
        SPUtils.getInstance().saveCurrentUser(user);
        server.answer("/app/recharge/member/securitySetting", "{\"cn\":0,\"message\":\"成功\",\"data\":{\"isSetPassword\":0,"
                + "\"fullCoverageUrl\":\"\",\"securityNoteUrl\":\"\"}}");
        server.answer("/app/recharge/member/sendVerificationCode", "{\"cn\":0,\"message\":\"验证码已发送\"}");
        server.answer("/app/recharge/member/validateVerificationCode", "{\"cn\":0,\"message\":\"验证成功\"}");
        server.answer("/app/recharge/member/setPassword", "{\"cn\":0,\"message\":\"成功\"}");

        ActivityMallSafe.redirectToActivity(RuntimeEnvironment.getApplication());
        Activity safe = MallScreens.open(ActivityMallSafe.class);
        // isSetPassword 0 from securitySetting is shown as 未设置.
        waitFor(() -> MallScreens.shows(safe, "未设置"));

        safe.findViewById(R.id.lay_mall_safe_password).performClick();
        Activity validate = MallScreens.open(ActivityMallSafeValidatePhone.class);
        assertEquals(true, MallScreens.shows(validate, "13800000000"));
        TextView getCode = validate.findViewById(R.id.tv_mall_safe_validate_phone_get_code);
        getCode.performClick();
        waitForRequest("/app/recharge/member/sendVerificationCode");
        // the code is on its way: a countdown instead of the button
        waitFor(() -> getCode.getText().toString().startsWith("重试 "));
        // While the countdown runs the button stays disabled, so the code cannot be asked for
        // twice.
        assertFalse(getCode.isEnabled());
        ((EditText) validate.findViewById(R.id.et_mall_safe_validate_phone_code)).setText("2468");
        validate.findViewById(R.id.tv_mall_safe_validate_phone_confirm).performClick();
        // The typed code goes out under the name smscode.
        assertEquals("2468", waitForRequest("/app/recharge/member/validateVerificationCode").get("smscode"));

        Activity password = MallScreens.open(ActivityMallSafePassword.class);
        EditText input = password.findViewById(R.id.et_mall_safe_password);
        input.setText("123456");
        // The first six digits send nothing; they only switch the tip to ask for the password
        // again.
        assertEquals("请再次输入支付密码", ((TextView) password.findViewById(R.id.tv_mall_safe_password_tip)).getText().toString());
        input.setText("123456");
        // The second matching entry sends setPassword with no button press, and the password sent
        // is this fixed value for 123456, not the digits.
        Map<String, String> set = waitForRequest("/app/recharge/member/setPassword");
        assertEquals("e14fcd72fc01736928c70c08a0328de5", set.get("password"));
        waitFor(password::isFinishing);
        assertEquals("支付密码设置成功", ShadowToast.getTextOfLatestToast());
    }
}
