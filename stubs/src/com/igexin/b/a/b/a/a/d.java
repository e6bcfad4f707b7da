// Stand-in for the Getui push SDK's internal connection (not served here): com.igexin.b.a.b.a.a.d, the
// owner that the SDK fragment src/main/java/com/igexin/b/a/b/a/a/g.java reports to. There is no push
// connection here, so it has nothing to do with what it is told.
package com.igexin.b.a.b.a.a;

import android.os.Handler;
import android.os.Looper;

public class d {

    static final String e_2 = "GetuiConnection";

    final Handler o = new Handler(Looper.getMainLooper());

    static void access$3200(d owner, k item) {
    }

    void b() {
    }
}
