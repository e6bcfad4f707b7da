// Stand-in for the Getui push SDK (not served here): com.igexin.sdk.PushManager. There is no push
// server: initialize() starts the app's push service and makes this device's client id;
// once the app's GTIntentService is registered it gets that id (onReceiveClientId).
// deliverMessage() hands it a pushed payload (onReceiveMessageData), as the push server would.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    private Context context;
    private Class<? extends GTIntentService> intentService;
    private int taskCount;

    public static PushManager getInstance() {
        return instance;
    }

    public <T extends Service> void initialize(Context context, Class<T> userServiceClass) {
        this.context = context.getApplicationContext();
        this.context.startService(new Intent(this.context, userServiceClass));
        deliverClientId();
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentServiceClass) {
        intentService = userIntentServiceClass;
        deliverClientId();
    }

    /** Delivers a pushed payload to the app's GTIntentService. */
    public void deliverMessage(String payload) {
        taskCount++;
        GTTransmitMessage msg = new GTTransmitMessage("task" + taskCount, "msg" + taskCount,
                payload.getBytes(StandardCharsets.UTF_8));
        GTIntentService service = makeService();
        if (service != null) {
            service.onReceiveMessageData(context, msg);
        }
    }

    private void deliverClientId() {
        GTIntentService service = makeService();
        if (service != null) {
            service.onReceiveClientId(context, clientId);
        }
    }

    private GTIntentService makeService() {
        if (context == null || intentService == null) {
            return null;
        }
        try {
            GTIntentService service = intentService.newInstance();
            service.attach(context);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
