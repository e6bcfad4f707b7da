// Stand-in for the Getui push SDK (not served here): com.igexin.sdk.PushService, the push service the
// app declares as its own (nothing to bind: there is no push connection here).
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
