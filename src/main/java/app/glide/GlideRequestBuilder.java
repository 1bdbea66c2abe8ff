package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.feed.ImageLoadListener;

/**
 * Every chaining method is overridden to return this subclass, so chained calls keep the
 * GlideRequestBuilder type.
 */
public final class GlideRequestBuilder extends com.bumptech.glide.l_2 {
   public ta.a_2 A() {
      return (GlideRequestBuilder)super.A();
   }

   public ta.a_2 D(la.f transformation) {
      // Routes through B with true rather than calling super.D.
      return (GlideRequestBuilder)this.B(transformation, true);
   }

   public ta.a_2 F() {
      return (GlideRequestBuilder)super.F();
   }

   public com.bumptech.glide.l_2 G(ta.f listener) {
      return (GlideRequestBuilder)super.G(listener);
   }

   public com.bumptech.glide.l_2 H_2(ta.a_2 options) {
      return (GlideRequestBuilder)super.H_2(options);
   }

   public com.bumptech.glide.l_2 J_2() {
      return (GlideRequestBuilder)super.J_2();
   }

   public com.bumptech.glide.l_2 M(ImageLoadListener listener) {
      return (GlideRequestBuilder)super.M(listener);
   }

   public com.bumptech.glide.l_2 N(ba.d_2 model) {
      // Both N and O load through P, whatever the model type.
      return (GlideRequestBuilder)this.P(model);
   }

   public com.bumptech.glide.l_2 O(String model) {
      return (GlideRequestBuilder)this.P(model);
   }

   public ta.a_2 a(ta.a_2 options) {
      // Applying options goes through H_2, the same path as the explicit H_2 call.
      return (GlideRequestBuilder)super.H_2(options);
   }

   public ta.a_2 c() {
      return (GlideRequestBuilder)super.c();
   }

   public Object clone() {
      // clone and d_4 both copy through J_2, so a copy keeps the subclass type.
      return (GlideRequestBuilder)super.J_2();
   }

   public ta.a_2 d_4() {
      return (GlideRequestBuilder)super.J_2();
   }

   public ta.a_2 e(Class type) {
      return (GlideRequestBuilder)super.e(type);
   }

   public ta.a_2 f(ea.k_2 strategy) {
      return (GlideRequestBuilder)super.f(strategy);
   }

   public ta.a_2 g() {
      return (GlideRequestBuilder)super.g();
   }

   public ta.a_2 h(la.o_2 strategy) {
      return (GlideRequestBuilder)this.y(la.o_2.g, strategy);
   }

   public ta.a_2 i(int value) {
      return (GlideRequestBuilder)super.i(value);
   }

   public ta.a_2 j(Drawable drawable) {
      return (GlideRequestBuilder)super.j(drawable);
   }

   public ta.a_2 k() {
      return (GlideRequestBuilder)super.k();
   }

   public ta.a_2 n() {
      // Sets the flag on this instance and returns it without copying.
      this.p = true;
      return this;
   }

   public ta.a_2 o() {
      return (GlideRequestBuilder)super.o();
   }

   public ta.a_2 p() {
      return (GlideRequestBuilder)super.p();
   }

   public ta.a_2 q() {
      return (GlideRequestBuilder)super.q();
   }

   public ta.a_2 s(int first, int second) {
      return (GlideRequestBuilder)super.s(first, second);
   }

   public ta.a_2 t(int value) {
      return (GlideRequestBuilder)super.t(value);
   }

   public ta.a_2 u(Drawable drawable) {
      return (GlideRequestBuilder)super.u(drawable);
   }

   public ta.a_2 v(com.bumptech.glide.h_2 value) {
      return (GlideRequestBuilder)super.v(value);
   }

   public ta.a_2 y(ca.i_2 option, Object value) {
      return (GlideRequestBuilder)super.y(option, value);
   }

   public ta.a_2 z(wa.b_2 key) {
      return (GlideRequestBuilder)super.z(key);
   }

   /**
    * Arguments pass straight to the base builder; the manager creates builders here.
    */
   public GlideRequestBuilder(com.bumptech.glide.b_2 glide, com.bumptech.glide.o_2 requestManager, Class resourceClass,
         Context context) {
      super(glide, requestManager, resourceClass, context);
   }
}
