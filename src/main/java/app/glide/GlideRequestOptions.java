package app.glide;

import android.graphics.drawable.Drawable;

/**
 * Every chaining method is overridden to return this subclass, so chained calls keep the
 * GlideRequestOptions type.
 */
public final class GlideRequestOptions extends ta.g_2 {
   public ta.a_2 A() {
      return (GlideRequestOptions)super.A();
   }

   public ta.a_2 D(la.f transformation) {
      // Routes through B with true rather than calling super.D.
      return (GlideRequestOptions)this.B(transformation, true);
   }

   public ta.a_2 F() {
      return (GlideRequestOptions)super.F();
   }

   public GlideRequestOptions applyOptions(ta.g_2 options) {
      return (GlideRequestOptions)super.a(options);
   }

   public ta.a_2 a(ta.a_2 options) {
      return (GlideRequestOptions)super.a(options);
   }

   public ta.a_2 b() {
      return (GlideRequestOptions)super.b();
   }

   /**
    * Cloning goes through d_4, so a copy keeps the subclass type.
    */
   public Object clone() {
      return (GlideRequestOptions)super.d_4();
   }

   public ta.a_2 d_4() {
      return (GlideRequestOptions)super.d_4();
   }

   public ta.a_2 e(Class type) {
      return (GlideRequestOptions)super.e(type);
   }

   public ta.a_2 f(ea.k_2 strategy) {
      return (GlideRequestOptions)super.f(strategy);
   }

   public ta.a_2 h(la.o_2 strategy) {
      // Routes through y, keyed by la.o_2.g.
      return (GlideRequestOptions)this.y(la.o_2.g, strategy);
   }

   public ta.a_2 i(int value) {
      return (GlideRequestOptions)super.i(value);
   }

   public ta.a_2 j(Drawable drawable) {
      return (GlideRequestOptions)super.j(drawable);
   }

   public ta.a_2 n() {
      // Sets the flag on this instance and returns it without copying.
      this.p = true;
      return this;
   }

   public ta.a_2 o() {
      return (GlideRequestOptions)super.o();
   }

   public ta.a_2 p() {
      return (GlideRequestOptions)super.p();
   }

   public ta.a_2 q() {
      return (GlideRequestOptions)super.q();
   }

   public ta.a_2 s(int first, int second) {
      return (GlideRequestOptions)super.s(first, second);
   }

   public ta.a_2 t(int value) {
      return (GlideRequestOptions)super.t(value);
   }

   public ta.a_2 u(Drawable drawable) {
      return (GlideRequestOptions)super.u(drawable);
   }

   public ta.a_2 v(com.bumptech.glide.h_2 value) {
      return (GlideRequestOptions)super.v(value);
   }

   public ta.a_2 y(ca.i_2 option, Object value) {
      return (GlideRequestOptions)super.y(option, value);
   }

   public ta.a_2 z(wa.b_2 key) {
      return (GlideRequestOptions)super.z(key);
   }
}
