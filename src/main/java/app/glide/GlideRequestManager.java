package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Makes every builder it creates a GlideRequestBuilder.
 */
public final class GlideRequestManager extends com.bumptech.glide.o_2 {
   public com.bumptech.glide.l_2 c(Class resourceClass) {
      // All typed requests go through this, so the casts in j, k and m hold.
      return new GlideRequestBuilder(this.a, this, resourceClass, this.b);
   }

   public com.bumptech.glide.l_2 j() {
      return (GlideRequestBuilder)super.j();
   }

   public com.bumptech.glide.l_2 k() {
      return (GlideRequestBuilder)this.c(Drawable.class);
   }

   public com.bumptech.glide.l_2 m(String model) {
      return (GlideRequestBuilder)super.m(model);
   }

   public void p(ta.g_2 options) {
      // Options of another type are copied into a new GlideRequestOptions first, so stored options
      // always have the subclass type.
      if(options instanceof GlideRequestOptions) {
         super.p(options);
      } else {
         super.p((new GlideRequestOptions()).applyOptions(options));
      }

   }

   public GlideRequestManager(com.bumptech.glide.b_2 glide, com.bumptech.glide.manager.h_2 lifecycle,
         com.bumptech.glide.manager.n_2 treeNode, Context context) {
      super(glide, lifecycle, treeNode, context);
   }
}
