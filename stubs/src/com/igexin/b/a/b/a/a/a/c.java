// Stand-in for the Getui push SDK's internal connection listener (not served here):
// com.igexin.b.a.b.a.a.a.c, the interface that the SDK fragment src/main/java/com/igexin/b/a/b/a/a/g.java implements.
package com.igexin.b.a.b.a.a.a;

import com.igexin.b.a.b.a.a.k;
import com.igexin.b.a.b.e;

public interface c {

    void a(k item);

    void a(e source);

    void a(Exception e);
}
