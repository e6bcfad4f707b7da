// Stand-in for the Getui push SDK (not served here): com.igexin.sdk.GTIntentService, the app's
// receiver of its client id and of pushed messages. PushManager makes one as the system would
// make a service and calls it.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {

    public GTIntentService() {
        super("GTIntentService");
    }

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    void attach(Context context) {
        attachBaseContext(context);
    }
}
