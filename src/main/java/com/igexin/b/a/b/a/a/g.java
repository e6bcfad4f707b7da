/*
 * Relays callback events to the owning d: items go to a static accessor, and exceptions go to a.b
 * before the owner's b() runs.
 */
package com.igexin.b.a.b.a.a;

import com.igexin.b.a.c.a;

class g implements com.igexin.b.a.b.a.a.a.c {
   final d a_4;

   g(d owner) {
      this.a_4 = owner;
   }

   @Override
   public void a(k item) {
      d.access$3200(this.a_4, item);
   }

   @Override
   public void a(com.igexin.b.a.b.e source) {
      // The source argument is ignored; only the fixed message 3 is sent.
      this.a_4.o.sendEmptyMessage(3);
   }

   @Override
   public void a(Exception e) {
      a.b(d.e_2 + "|w ex = " + e.toString());
      this.a_4.b();
   }
}
