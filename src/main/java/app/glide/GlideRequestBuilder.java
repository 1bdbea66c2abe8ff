/*
 * A subclass of Glide's RequestBuilder in which each override calls the superclass method and
 * casts the result back to GlideRequestBuilder. The casts hold because Glide's builder methods
 * return either this builder or a copy made through clone, which keeps the runtime class.
 * GlideRequestManager.as creates every instance, so chained calls keep this type from load through
 * options. Options are set by chaining calls before the request is started.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
   /**
    * Passing true makes this request bypass Glide's in-memory cache; the disk cache strategy still
    * applies.
    */
   public RequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
      return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(skip);
   }

   public RequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
      // Glide's transform(transformation, true) is package-private; super.transform makes that call.
      return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
   }

   public RequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
      return (GlideRequestBuilder<TranscodeType>)super.useAnimationPool(flag);
   }

   /**
    * Adds to any listeners already registered, whereas listener replaces them with this single
    * one.
    */
   public RequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
      return (GlideRequestBuilder<TranscodeType>)super.addListener(listener);
   }

   /**
    * Merges the given options into this request; any values set in them override the values
    * already held here.
    */
   public RequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
      return (GlideRequestBuilder<TranscodeType>)super.apply(options);
   }

   /**
    * Replaces every previously added listener with this one; passing null clears them.
    */
   public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
      return (GlideRequestBuilder<TranscodeType>)super.listener(listener);
   }

   public RequestBuilder<TranscodeType> load(Object model) {
      // Both load overloads end in Glide's loadGeneric, whatever the model type.
      return (GlideRequestBuilder<TranscodeType>)super.load(model);
   }

   /**
    * The string can be a URL, a file path or a URI string.
    */
   public RequestBuilder<TranscodeType> load(String model) {
      return (GlideRequestBuilder<TranscodeType>)super.load(model);
   }

   /**
    * Scales the image to fill the target and crops whatever overflows.
    */
   public RequestBuilder<TranscodeType> centerCrop() {
      return (GlideRequestBuilder<TranscodeType>)super.centerCrop();
   }

   public RequestBuilder<TranscodeType> clone() {
      // Copies through super.clone, so a copy keeps the subclass type.
      return (GlideRequestBuilder<TranscodeType>)super.clone();
   }

   /**
    * Sets the resource class that Glide decodes before transcoding.
    */
   public RequestBuilder<TranscodeType> decode(Class<?> type) {
      return (GlideRequestBuilder<TranscodeType>)super.decode(type);
   }

   public RequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
      return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
   }

   public RequestBuilder<TranscodeType> dontAnimate() {
      return (GlideRequestBuilder<TranscodeType>)super.dontAnimate();
   }

   /**
    * Sets the option directly through this class's own set, so it takes the same path as any other
    * keyed option.
    */
   public RequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
      return (GlideRequestBuilder<TranscodeType>)this.set(DownsampleStrategy.OPTION, strategy);
   }

   /**
    * The drawable resource id is shown when the load fails.
    */
   public RequestBuilder<TranscodeType> error(int value) {
      return (GlideRequestBuilder<TranscodeType>)super.error(value);
   }

   public RequestBuilder<TranscodeType> error(Drawable drawable) {
      return (GlideRequestBuilder<TranscodeType>)super.error(drawable);
   }

   /**
    * Scales the image to fit inside the target while keeping its aspect ratio.
    */
   public RequestBuilder<TranscodeType> fitCenter() {
      return (GlideRequestBuilder<TranscodeType>)super.fitCenter();
   }

   /**
    * After locking, further changes throw unless the builder is cloned first.
    */
   public RequestBuilder<TranscodeType> lock() {
      return (GlideRequestBuilder<TranscodeType>)super.lock();
   }

   /**
    * The optional variants skip resource types that the transformation can't handle, instead of
    * failing.
    */
   public RequestBuilder<TranscodeType> optionalCenterCrop() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
   }

   public RequestBuilder<TranscodeType> optionalCenterInside() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalCenterInside();
   }

   public RequestBuilder<TranscodeType> optionalFitCenter() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
   }

   /**
    * The target width and height are given in pixels and override the size measured from the view.
    */
   public RequestBuilder<TranscodeType> override(int first, int second) {
      return (GlideRequestBuilder<TranscodeType>)super.override(first, second);
   }

   /**
    * The resource id is shown while the load is in progress.
    */
   public RequestBuilder<TranscodeType> placeholder(int value) {
      return (GlideRequestBuilder<TranscodeType>)super.placeholder(value);
   }

   public RequestBuilder<TranscodeType> placeholder(Drawable drawable) {
      return (GlideRequestBuilder<TranscodeType>)super.placeholder(drawable);
   }

   public RequestBuilder<TranscodeType> priority(Priority value) {
      return (GlideRequestBuilder<TranscodeType>)super.priority(value);
   }

   /**
    * Generic keyed option setter; the typed setters such as downsample end up here.
    */
   public <Y> RequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
      return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
   }

   /**
    * The key becomes part of the cache keys, so changing it makes entries cached under the old key
    * unusable for this request.
    */
   public RequestBuilder<TranscodeType> signature(Key key) {
      return (GlideRequestBuilder<TranscodeType>)super.signature(key);
   }

   /**
    * resourceClass is the type that results are transcoded into, for example Drawable or Bitmap.
    */
   public GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> resourceClass,
         Context context) {
      super(glide, requestManager, resourceClass, context);
   }
}
