// Stand-in for the Getui push SDK's internal log (not served here): com.igexin.b.a.c.a, needed by the
// SDK fragment src/main/java/com/igexin/b/a/b/a/a/g.java.
package com.igexin.b.a.c;

import android.util.Log;

public class a {

    public static void b(String msg) {
        Log.d("GetuiSDK", msg);
    }
}
