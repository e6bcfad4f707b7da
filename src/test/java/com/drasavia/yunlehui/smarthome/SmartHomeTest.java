/*
 * Base for the smart home tests. Before each test it saves a logged-in user and a current centre
 * control, and starts an in-memory MQTT broker on a TLS port taken just before. It then points
 * SmartHomeMsgUtils at the broker and creates the CenterControl on the control's two topics.
 * Subclasses add rooms, devices and scenes to control and call start before opening
 * ActivitySmartHome. After each test it detaches the page listener, then stops the control and
 * then the broker.
 */
package com.drasavia.yunlehui.smarthome;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;
import com.drasavia.yunlehui.tools.SPUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.After;
import org.junit.Before;

import stubs.smarthome.CenterControl;

/**
 * Base of the smart home tests: a logged-in user, a chosen centre control, the MQTT broker (Moquette,
 * TLS with a certificate made for 127.0.0.1 at run time and trusted through javax.net.ssl.trustStore)
 * and the centre control stand-in on it.
 */
public abstract class SmartHomeTest extends AppTest {
    /**
     * PHONE is both the saved user's phone and the only username the broker accepts; PASSWORD is
     * both the control's MQTT password and the only password it accepts.
     */
    protected static final String PHONE = "13800000000";
    protected static final String PASSWORD = "mqtt-secret";
    protected Server broker;
    protected CenterControl control;
    /**
     * Saved as the current control before each test; its publish and subscribe topics are the ones
     * given to the CenterControl.
     */
    protected ItemSmartHomeCenterControl centerControl;

    @Before
    public void startBroker() throws Exception {
        ItemUser user = new ItemUser();
        user.id = 1;
        user.phone = PHONE;
        user.sess = "sess";
        SPUtils.getInstance().saveCurrentUser(user);

        centerControl = new ItemSmartHomeCenterControl();
        centerControl.id = 7;
        centerControl.name = "我的家";
        centerControl.topicPublish = "home/7/app";
        centerControl.topicPubscribe = "home/7/control";
        centerControl.mqqttPassword = PASSWORD;
        ItemSmartHomeCenterControl.saveCurrentCenterControlInfo(centerControl);

        File keyStore = keyStore();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "0");
        int sslPort;
        // Binding port 0 and closing the socket yields a port that was free a moment earlier,
        // which the broker's TLS listener then uses.
        try (ServerSocket free = new ServerSocket(0)) {
            sslPort = free.getLocalPort();
        }
        props.setProperty("ssl_port", String.valueOf(sslPort));
        props.setProperty("jks_path", keyStore.getAbsolutePath());
        props.setProperty("key_store_type", "jks");
        props.setProperty("key_store_password", "changeit");
        props.setProperty("key_manager_password", "changeit");
        // Persistence and telemetry are turned off, so each broker run keeps its state in memory
        // only.
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("allow_anonymous", "true");
        broker = new Server();
        // the app logs in with the user's phone and the centre control's password
        broker.startServer(new MemoryConfig(props), null, null,
                (clientId, userName, password) -> PHONE.equals(userName) && PASSWORD.equals(new String(password)), null);
        String uri = "ssl://127.0.0.1:" + sslPort;
        // The app's MQTT host is a static field; it is set for each test to the ssl URI with this
        // run's port.
        SmartHomeMsgUtils.host = uri;
        control = new CenterControl(uri, centerControl.topicPublish, centerControl.topicPubscribe);
    }

    @After
    public void stopBroker() throws Exception {
        // The listener on the shared SmartHomeMsgUtils instance is cleared so that the next test
        // starts without this test's screen attached.
        SmartHomeMsgUtils.getInstance().setControlAndScenePageListener(null);
        control.stop();
        broker.stopServer();
    }

    /** The shown TextView with this text under the view, or null. */
    protected static TextView findText(View view, String text) {
        // The shown check is made per node, so a hidden group is still walked, but its children
        // fail isShown too and are never returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A key store with a self-signed certificate for 127.0.0.1, made once and trusted by this JVM. */
    private static synchronized File keyStore() throws Exception {
        // A trust store already set and present is reused, so the certificate is made once per
        // JVM; synchronized keeps concurrent setups from making two.
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path != null && new File(path).exists()) {
            return new File(path);
        }
        File file = File.createTempFile("smarthome-broker", ".jks");
        // keytool must create the store itself, because an existing empty file is not a valid JKS,
        // so only the temp file's name is kept.
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "JKS",
                "-keystore", file.getAbsolutePath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            // On a non-zero exit, keytool's merged output and error text becomes the exception
            // message.
            throw new IllegalStateException(new String(keytool.getInputStream().readAllBytes()));
        }
        // The same file serves as the broker's key store and as this JVM's default trust store, so
        // default TLS clients here accept the self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return file;
    }
}
