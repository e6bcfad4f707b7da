// Stand-in for the Ping++ payment SDK (not served here): com.pingplusplus.android.Pingpp. No payment
// screen is started and nothing is paid: createPayment hands the calling activity's onActivityResult
// (REQUEST_CODE_PAYMENT, RESULT_OK, extra "pay_result") the answer "cancel", or the answer a caller
// set with setPayResult ("success", "fail", "invalid").
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 1001;

    private static String payResult = "cancel";

    public static void setPayResult(String result) {
        payResult = result;
    }

    public static void createPayment(final Activity activity, String charge) {
        final Intent data = new Intent().putExtra("pay_result", payResult);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE_PAYMENT, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
