/*
 * A subclass of Glide's RequestOptions in which each override calls the superclass method and
 * casts the result back to GlideRequestOptions. The casts hold because the base methods return
 * this instance or a clone, and clone keeps the runtime class. GlideRequestManager relies on
 * applyOptions to turn any plain RequestOptions into this type.
 */
package app.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions {
   /**
    * Passing true stops Glide from serving or storing this request in its memory cache.
    */
   public RequestOptions skipMemoryCache(boolean skip) {
      return (GlideRequestOptions)super.skipMemoryCache(skip);
   }

   public RequestOptions transform(Transformation<Bitmap> transformation) {
      // Glide's transform(transformation, true) is package-private; super.transform makes that call.
      return (GlideRequestOptions)super.transform(transformation);
   }

   public RequestOptions useAnimationPool(boolean flag) {
      return (GlideRequestOptions)super.useAnimationPool(flag);
   }

   /**
    * Identical to apply, but with a GlideRequestOptions return type, so GlideRequestManager can
    * copy options without a further cast.
    */
   public GlideRequestOptions applyOptions(RequestOptions options) {
      return (GlideRequestOptions)super.apply(options);
   }

   /**
    * Values set in the given options override the values already held here.
    */
   public RequestOptions apply(BaseRequestOptions<?> options) {
      return (GlideRequestOptions)super.apply(options);
   }

   /**
    * Locks these options; from then on each setter changes a copy, which stops a shared default
    * from being altered.
    */
   public RequestOptions autoClone() {
      return (GlideRequestOptions)super.autoClone();
   }

   /**
    * Cloning goes through super.clone, so a copy keeps the subclass type.
    */
   public RequestOptions clone() {
      return (GlideRequestOptions)super.clone();
   }

   public RequestOptions decode(Class<?> type) {
      return (GlideRequestOptions)super.decode(type);
   }

   public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
      return (GlideRequestOptions)super.diskCacheStrategy(strategy);
   }

   public RequestOptions downsample(DownsampleStrategy strategy) {
      // Routes through set, keyed by DownsampleStrategy.OPTION.
      return (GlideRequestOptions)this.set(DownsampleStrategy.OPTION, strategy);
   }

   public RequestOptions error(int value) {
      return (GlideRequestOptions)super.error(value);
   }

   public RequestOptions error(Drawable drawable) {
      return (GlideRequestOptions)super.error(drawable);
   }

   /**
    * After locking, a setter throws unless autoClone is enabled or the options are cloned first.
    */
   public RequestOptions lock() {
      return (GlideRequestOptions)super.lock();
   }

   /**
    * The optional variants leave unsupported resource types untouched instead of failing.
    */
   public RequestOptions optionalCenterCrop() {
      return (GlideRequestOptions)super.optionalCenterCrop();
   }

   public RequestOptions optionalCenterInside() {
      return (GlideRequestOptions)super.optionalCenterInside();
   }

   public RequestOptions optionalFitCenter() {
      return (GlideRequestOptions)super.optionalFitCenter();
   }

   /**
    * The target width and height are given in pixels and replace the size measured from the view.
    */
   public RequestOptions override(int first, int second) {
      return (GlideRequestOptions)super.override(first, second);
   }

   public RequestOptions placeholder(int value) {
      return (GlideRequestOptions)super.placeholder(value);
   }

   public RequestOptions placeholder(Drawable drawable) {
      return (GlideRequestOptions)super.placeholder(drawable);
   }

   public RequestOptions priority(Priority value) {
      return (GlideRequestOptions)super.priority(value);
   }

   /**
    * Generic keyed setter; downsample and other typed options are routed through it.
    */
   public <Y> RequestOptions set(Option<Y> option, Y value) {
      return (GlideRequestOptions)super.set(option, value);
   }

   /**
    * The key is mixed into cache keys, so changing it separates new cache entries from old ones.
    */
   public RequestOptions signature(Key key) {
      return (GlideRequestOptions)super.signature(key);
   }
}
