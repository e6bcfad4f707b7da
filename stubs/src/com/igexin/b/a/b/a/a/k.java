// Stand-in for the Getui push SDK's internal received item (not served here): com.igexin.b.a.b.a.a.k,
// needed by the SDK fragment src/main/java/com/igexin/b/a/b/a/a/g.java.
package com.igexin.b.a.b.a.a;

public class k {
}
