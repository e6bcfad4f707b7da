/*
 * Opens ActivitySetting with a saved user and drives each row. Logout empties the session, and the
 * paused home screen hands over to login-or-register when it resumes. The help and agreement rows
 * open ActivityBrowser with fixed URLs. Under DebugApp, ten taps on the title's right text switch
 * to the dev server and go back to login. The update row asks the server, shows
 * ActivityDialogUpdate, starts ServiceDownloadApk, and ends in an install intent that reads back
 * the downloaded bytes. Started activities are taken one by one from the application's queue, so
 * the order of calls matters.
 */
package com.drasavia.yunlehui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityDialogUpdate;
import com.drasavia.yunlehui.activity.ActivityEntryLogin;
import com.drasavia.yunlehui.activity.ActivityEntryLoginOrRegister;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivitySetting;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.service.ServiceDownloadApk;
import com.drasavia.yunlehui.tools.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Settings and update: logout back to login, help pages, the dev-server switch in debug mode, a newer version downloaded. */
public class ActivitySettingTest extends AppTest {

    /** The app built in debug mode (config.xml debug_mode true). */
    public static class DebugApp extends App {
        /**
         * Built on the first getResources call and reused afterwards, so every caller gets the
         * same wrapper.
         */
        private Resources debugResources;

        @Override
        public Resources getResources() {
            if (debugResources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base assets, display metrics and configuration and
                // changes only how booleans are read.
                debugResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Only debug_mode is forced to true; every other boolean id is still read
                        // from the base resources.
                        return id == R.bool.debug_mode || super.getBoolean(id);
                    }
                };
            }
            return debugResources;
        }
    }

    private Application app;

    @Before
    public void login() {
        // Each test starts logged in with a non-empty session, which the logout and dev-server
        // tests later check is emptied.
        app = RuntimeEnvironment.getApplication();
        ItemUser user = new ItemUser();
        user.id = 8;
        user.phone = "13800000008";
        user.sess = "sess-8";
        SPUtils.getInstance().saveCurrentUser(user);
    }

    private ActivitySetting openSetting() {
        return Robolectric.buildActivity(ActivitySetting.class, new Intent(app, ActivitySetting.class)).setup().get();
    }

    private String nextScreen() {
        // Takes the next queued start intent off the queue, so a second call returns the start
        // after it.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void logoutGoesBackToLogin() {
        // Home is set up and then paused so it sits in the background while settings logs out;
        // clearing the queue drops whatever home started during setup.
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        home.pause();
        shadowOf(app).clearNextStartedActivities();
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.lay_setting_logout).performClick();
        waitFor(setting::isFinishing);
        assertTrue(SPUtils.getInstance().getString("sess", "").isEmpty());
        // Only after resume does the queue hold the login-or-register start, and home is
        // finishing.
        home.resume();
        assertEquals(ActivityEntryLoginOrRegister.class.getName(), nextScreen());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void helpPagesOpenInTheBrowser() {
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.lay_setting_help).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), help.getComponent().getClassName());
        assertEquals("http://www.portal.example/m/apphelp", help.getStringExtra(ActivityBrowser.INTENT_URL));
        setting.findViewById(R.id.lay_setting_agreement).performClick();
        assertEquals("http://www.portal.example/m/yhxy", shadowOf(app).getNextStartedActivity().getStringExtra(ActivityBrowser.INTENT_URL));
    }

    @Test
    @Config(application = DebugApp.class)
    public void devServerSwitchTakesTenTapsInDebugMode() {
        ActivitySetting setting = openSetting();
        TextView title = setting.findViewById(R.id.tv_title_right);
        // Nine taps are one short: the session is still there afterwards, so the switch needs the
        // tenth.
        for (int i = 0; i < 9; i++) {
            title.performClick();
        }
        assertTrue(SPUtils.getInstance().getString("sess", "").length() > 0);
        title.performClick();
        // After the tenth tap the dev-server flag is set, URL_ROOT equals the url_root_dev string,
        // the session is empty and the login screen is started.
        waitFor(() -> SPUtils.getInstance().getIsDevServer());
        assertEquals(app.getString(R.string.url_root_dev), Constants.URL_ROOT);
        assertTrue(SPUtils.getInstance().getString("sess", "").isEmpty());
        assertEquals(ActivityEntryLogin.class.getName(), nextScreen());
    }

    @Test
    public void newerVersionIsShownAndDownloaded() throws Exception {
        // The update answer carries status 1, the info text shown in the dialog and an apk URL on
        // the same test server, which the second answer serves.
        server.answer("/app/users/updateVersion", "{\"cn\":0,\"message\":\"\",\"data\":{\"status\":1,\"info\":\"修复了一些问题\","
                + "\"url\":\"" + server.url() + "/download/yunlehui.apk\"}}");
        server.answer("/download/yunlehui.apk", "APK-CONTENT");
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.lay_setting_update_version).performClick();
        waitForRequest("/app/users/updateVersion");
        // The dialog is started only after the update reply is handled, so the test waits for a
        // queued start before taking it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDialogUpdate.class.getName(), dialogIntent.getComponent().getClassName());
        ActivityDialogUpdate dialog = Robolectric.buildActivity(ActivityDialogUpdate.class, dialogIntent).setup().get();
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();

        // Confirming the dialog queues a ServiceDownloadApk start with the apk URL under
        // intent_apk_url; the service is then built and given its command here with start id 1.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(ServiceDownloadApk.class.getName(), download.getComponent().getClassName());
        assertEquals(server.url() + "/download/yunlehui.apk", download.getStringExtra("intent_apk_url"));
        Robolectric.buildService(ServiceDownloadApk.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the content resolver proves that the install intent's data URI holds
        // exactly the served bytes.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertEquals("APK-CONTENT", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
