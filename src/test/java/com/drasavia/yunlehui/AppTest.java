package com.drasavia.yunlehui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

/** Base of the app's tests: the server stand-in on this machine, and waiting for Volley's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppServer server;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        // Set before each test so that every app request goes to this test's server.
        Constants.URL_ROOT = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 10 s. */
    protected void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms give the 10 s limit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the app has posted to the path, and its answer has been delivered; returns the form fields. */
    protected java.util.Map<String, String> waitForRequest(String path) {
        waitFor(() -> !server.requests(path).isEmpty());
        // The extra idling lets Volley deliver the reply after the server has recorded the
        // request.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<AppServer.Request> found = server.requests(path);
        // When the path was posted more than once, the last request's fields are returned.
        return found.get(found.size() - 1).fields;
    }
}
