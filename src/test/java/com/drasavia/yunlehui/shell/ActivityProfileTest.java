/*
 * Drives the profile screens for a user stored before each test, named 老王 with gender 1, against a
 * server that accepts /app/users/set-info. A change is made by tapping a profile row, following
 * the intent it started into the single-field editor with follow, editing and saving. The test
 * then checks the set-info request and what is shown or stored afterwards. The avatar test adds an
 * upload: the get-secret answer names the upload address, and the returned path joined to its
 * domain becomes the avatar.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCircleTopicPost;
import com.drasavia.yunlehui.activity.ActivityEditInfo;
import com.drasavia.yunlehui.activity.ActivityExample;
import com.drasavia.yunlehui.activity.ActivityProfile;
import com.drasavia.yunlehui.activity.ActivityUserProfileSettings;
import com.drasavia.yunlehui.activity.ActivityUserProfileSingleSetting;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.lasque.tusdk.core.TuSdk;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import java.util.Map;

/** Profile: a field and the avatar are changed through /app/users/set-info; the old screens open. */
public class ActivityProfileTest extends AppTest {

    private Application app;

    /**
     * Every test reads this user, and the set-info answer is registered here once for all of them.
     */
    @Before
    public void login() {
        app = RuntimeEnvironment.getApplication();
        ItemUser user = new ItemUser();
        user.id = 4;
        user.name = "老王";
        user.phone = "13800000004";
        user.sess = "sess-4";
        user.gender = 1;
        SPUtils.getInstance().saveCurrentUser(user);
        server.answer("/app/users/set-info", "{\"cn\":0,\"message\":\"\",\"data\":{}}");
    }

    /**
     * Asserts the started intent targets the expected class before building it, so a wrong screen
     * fails on its class name.
     */
    private <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void nicknameIsChangedAndShown() {
        ActivityController<ActivityProfile> profile = Robolectric.buildActivity(ActivityProfile.class,
                new Intent(app, ActivityProfile.class)).setup();
        assertEquals("老王", ((TextView) profile.get().findViewById(R.id.tv_profile_nickname)).getText().toString());
        profile.get().findViewById(R.id.lay_profile_nickname).performClick();
        ActivityUserProfileSingleSetting edit = follow(profile.get(), ActivityUserProfileSingleSetting.class);
        EditText content = edit.findViewById(R.id.et_edit_content);
        assertEquals("老王", content.getText().toString());
        content.setText("王先生");
        edit.findViewById(R.id.tv_title_save).performClick();
        assertEquals("王先生", waitForRequest("/app/users/set-info").get("nickname"));
        waitFor(edit::isFinishing);
        // Pausing and resuming the profile stands for returning from the editor; the check below
        // expects the new name shown after it.
        profile.pause().resume();
        assertEquals("王先生", ((TextView) profile.get().findViewById(R.id.tv_profile_nickname)).getText().toString());
    }

    @Test
    public void avatarIsUploadedAndSaved() throws Exception {
        // Camera and storage permissions are granted before the avatar row is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "avatar.jpg");
        // A three-byte file serves as the picture given to TuSdk.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        TuSdk.setPicture(picture);
        server.answer("/app/upyun/get-secret", "{\"cn\":0,\"message\":\"\",\"data\":{\"policy\":\"p\",\"signature\":\"s\","
                + "\"action\":\"" + server.url() + "/upyun\",\"domain\":\"http://img.example\"}}");
        server.answer("/upyun", "{\"code\":200,\"url\":\"/avatar/4.jpg\"}");
        ActivityProfile profile = Robolectric.buildActivity(ActivityProfile.class, new Intent(app, ActivityProfile.class)).setup().get();
        profile.findViewById(R.id.lay_profile_avatar).performClick();
        ActivityUserProfileSingleSetting edit = follow(profile, ActivityUserProfileSingleSetting.class);
        edit.findViewById(R.id.tv_title_save).performClick();
        // The upload must happen before set-info, which carries the resulting address.
        waitForRequest("/upyun");
        Map<String, String> request = waitForRequest("/app/users/set-info");
        assertEquals("http://img.example/avatar/4.jpg", request.get("avatar"));
        // The avatar is sent with fileType 1.
        assertEquals("1", request.get("fileType"));
        waitFor(edit::isFinishing);
        // The stored current user takes the new avatar address.
        assertEquals("http://img.example/avatar/4.jpg", SPUtils.getInstance().getCurrentUser().avatar);
    }

    @Test
    public void profileSettingsSaveTheNameAndGoOnToPosting() {
        // The title and circle id extras are what lead this screen on to posting after saving.
        Intent intent = new Intent(app, ActivityUserProfileSettings.class)
                .putExtra("intent_title", "邻里圈").putExtra("intent_circle_id", 3);
        ActivityUserProfileSettings settings = Robolectric.buildActivity(ActivityUserProfileSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.et_user_profile_settings_nickname)).setText("小王");
        settings.findViewById(R.id.lay_user_profile_settings_save).performClick();
        Map<String, String> request = waitForRequest("/app/users/set-info");
        assertEquals("小王", request.get("nickname"));
        // Gender 1 comes from the stored user even though only the nickname was typed.
        assertEquals("1", request.get("gender"));
        waitFor(settings::isFinishing);
        // After saving, the settings screen closes and starts the posting screen.
        assertEquals(ActivityCircleTopicPost.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderScreensOpen() {
        ActivityEditInfo info = Robolectric.buildActivity(ActivityEditInfo.class, new Intent(app, ActivityEditInfo.class)).setup().get();
        assertEquals("老王", ((TextView) info.findViewById(R.id.tv_edit_info_nick)).getText().toString());
        info.findViewById(R.id.lay_edit_info_nick).performClick();
        ActivityUserProfileSingleSetting edit = follow(info, ActivityUserProfileSingleSetting.class);
        assertEquals("老王", ((EditText) edit.findViewById(R.id.et_edit_content)).getText().toString());
        // ActivityExample is only built; the test requires that its setup completes without
        // throwing.
        Robolectric.buildActivity(ActivityExample.class, new Intent(app, ActivityExample.class)).setup();
    }
}
