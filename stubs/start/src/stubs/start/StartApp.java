/*
 * The start: runs the app in its host. Starts the server stand-in (stubs/server) with stubs/server/data
 * on the port of the app's setting (res/values/config.xml url_root), launches ActivityEntry under
 * Robolectric, lets the app run until it rests, follows each activity it starts, and writes each screen
 * reached as target/start/<n>-<Activity>.png and .txt (its visible texts).
 * Run: mvn -B test -Dtest=StartApp (the normal test run leaves it out).
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private final File out = new File("target/start");
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.url_root)).getPort();
        AppServer server = AppServer.start(port, new File("stubs/server/data"));
        try {
            out.mkdirs();
            for (File f : out.listFiles()) f.delete();
            // the user allows what the launcher asks for
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Deque<Intent> started = new ArrayDeque<>();
            started.add(new Intent(app, ActivityEntry.class).setAction(Intent.ACTION_MAIN));
            while (!started.isEmpty() && screens < 20) {
                Intent intent = started.poll();
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                rest();
                write(activity);
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null) started.add(next);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (with its delayed messages) while the server answers, up to about 5 s of app time. */
    private void rest() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void write(Activity activity) throws Exception {
        screens++;
        String name = screens + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter txt = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            texts(root, txt);
        }
        System.out.println("start: " + name);
    }

    private void texts(View view, PrintWriter txt) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) txt.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), txt);
        }
    }
}
