/*
 * A Glide RequestManager that hands out GlideRequestBuilder instances and keeps its default
 * options as GlideRequestOptions. Every typed request is created in as, so asBitmap, asDrawable
 * and load can cast their results safely. Default options that arrive as plain RequestOptions are
 * copied into a new GlideRequestOptions before they are stored.
 */
package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class GlideRequestManager extends com.bumptech.glide.RequestManager {
   public <ResourceType> com.bumptech.glide.RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
      // All typed requests go through this, so the casts in asBitmap, asDrawable and load hold.
      return new GlideRequestBuilder(this.glide, this, resourceClass, this.context);
   }

   public com.bumptech.glide.RequestBuilder<android.graphics.Bitmap> asBitmap() {
      return (GlideRequestBuilder)super.asBitmap();
   }

   public com.bumptech.glide.RequestBuilder<Drawable> asDrawable() {
      return (GlideRequestBuilder)this.as(Drawable.class);
   }

   public com.bumptech.glide.RequestBuilder<Drawable> load(String model) {
      return (GlideRequestBuilder)super.load(model);
   }

   /**
    * An instance of GlideRequestOptions is stored as is; any other options are copied into a fresh
    * GlideRequestOptions through applyOptions, so the stored defaults always have the subclass
    * type. The method stays synchronized to match the superclass.
    */
   protected synchronized void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
      if(options instanceof GlideRequestOptions) {
         super.setRequestOptions(options);
      } else {
         super.setRequestOptions((new GlideRequestOptions()).applyOptions(options));
      }

   }

   public GlideRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle,
         com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
      super(glide, lifecycle, treeNode, context);
   }
}
