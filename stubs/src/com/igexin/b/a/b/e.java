// Stand-in for the Getui push SDK's internal connection source (not served here): com.igexin.b.a.b.e,
// needed by the SDK fragment src/main/java/com/igexin/b/a/b/a/a/g.java.
package com.igexin.b.a.b;

public class e {
}
