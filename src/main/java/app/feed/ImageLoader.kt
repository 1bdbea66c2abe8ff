/*
 * Loads images into ImageViews through Glide, with bundled drawable resources as fallbacks. Before
 * any remote load, the URL must pass an allow-check that requires a READY backend endpoint and the
 * trusted-URL policy. URLs that are rejected or blank fall back to decoding the default drawable
 * on a small background pool, with results kept in an in-memory bitmap cache. Each view's tag is
 * set to the URL or resource id it was last asked to show. Cache keys combine the category, the
 * URL and a version string, so changing the version makes Glide treat an image as new.
 */
package app.feed

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.endpoint.EndpointState
import app.profile.AvatarUrls
import app.qinghuan.share.ShareHelper
import lf.ActivityUtils
import callbacks.ApiResultHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdavio.qinghuan.R
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.google.gson.Gson as JsonCodec
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ImageLoader {
    /**
     * Two threads decode fallback drawables off the main thread. Extra requests wait in the pool's
     * queue.
     */
    val loadExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    val bitmapCache = BitmapMemoryCache(32768)

    /**
     * Cancels any pending Glide load for the view before showing the resource. Without this, a
     * finished remote load could overwrite the default image.
     */
    fun resetImage(context: MainActivity, target: ImageView, defaultAppearance: Int) {
        Glide.with(context.applicationContext).clear(target)
        target.tag = defaultAppearance
        target.setImageResource(defaultAppearance)
    }

    fun showCachedBitmapAsync(context: Context, target: ImageView, defaultAppearance: Int) {
        // The tag is set before the cache lookup, so it always reflects the latest fallback
        // request.
        target.tag = defaultAppearance
        val cachedImage = bitmapCache[defaultAppearance]
        if (cachedImage != null) {
            target.setImageBitmap(cachedImage)
            return
        }
        // Clears the previous image so the view does not show stale content while decoding runs.
        target.setImageDrawable(null)
        // A weak reference lets the view be garbage-collected even if the queued task has not run
        // yet.
        val imageView = WeakReference(target)
        val resources = context.applicationContext.resources
        loadExecutor.execute(
            ImageViewTask(defaultAppearance, imageView, resources),
        )
    }

    fun loadRemoteImage(
        context: Context,
        target: ImageView,
        imageUrl: String,
        defaultAppearance: Int,
        cacheCategory: String = "avatar",
        cacheVersion: String = "",
        priority: Priority = Priority.NORMAL,
        keepCurrentDrawable: Boolean = false,
        onResult: ApiResultHandler? = null,
    ) {
        // Only the avatar category is passed through AvatarUrls.withoutDefaultAvatar. Other
        // categories are just trimmed.
        val cleanedUrl = if (cacheCategory == "avatar") {
            AvatarUrls.withoutDefaultAvatar(imageUrl)
        } else {
            imageUrl.trim()
        }
        val safeUrl = cleanedUrl.takeIf { isRemoteImageAllowed(context, it) }
        val loadUrl = safeUrl.orEmpty()
        // Both a blank URL and a URL rejected by isRemoteImageAllowed end here. The view shows
        // defaultAppearance through the cached-bitmap path.
        if (loadUrl.isBlank()) {
            Glide.with(context.applicationContext).clear(target)
            showCachedBitmapAsync(context, target, defaultAppearance)
            return
        }
        target.tag = loadUrl
        // When no version is given, the stored avatar_revision is used, defaulting to 0 and giving
        // "0". Raising that revision changes every default-version cache key at once.
        val version = cacheVersion.ifBlank {
            val applicationContext = context.applicationContext
            val preferences = applicationContext.applicationContext.getSharedPreferences(
                "qinghuan_auth_session_v1",
                Context.MODE_PRIVATE,
            )
            JsonCodec()
            preferences.getLong("avatar_revision", 0L).toString()
        }
        val currentDrawable = target.drawable
        val placeholder: Drawable? = if (keepCurrentDrawable) currentDrawable else null
        // Avatars skip the disk cache entirely. Other categories let Glide choose its automatic
        // disk strategy.
        val baseRequest: RequestBuilder<Drawable> = Glide.with(context)
            .load(loadUrl)
            .signature(ShareHelper.buildCacheKey(context, cacheCategory, loadUrl, version))
            .diskCacheStrategy(
                if (cacheCategory == "avatar") {
                    DiskCacheStrategy.NONE
                } else {
                    DiskCacheStrategy.AUTOMATIC
                },
            )
            .priority(priority)
            .centerCrop()
        // With keepCurrentDrawable, the current image stays as placeholder and error image, so the
        // view does not flicker. If the view has no drawable, defaultAppearance is used instead.
        var request: RequestBuilder<Drawable> = if (placeholder != null) {
            baseRequest.placeholder(placeholder).error(placeholder)
        } else {
            baseRequest.placeholder(defaultAppearance).error(defaultAppearance)
        }
        if (onResult != null) {
            // The handler is wrapped in an ImageLoadListener and attached only when the caller
            // supplied one.
            request = request.listener(ImageLoadListener(onResult))
        }
        request.into(target)
    }

    fun loadPostImage(
        context: AppCompatActivity,
        target: ImageView,
        imageUrl: String,
        cacheCategory: String,
        cacheVersion: String,
    ) {
        // Post images are trimmed and go through the same allow-check, but they never pass through
        // the avatar URL cleanup.
        val loadUrl = imageUrl.trim().takeIf { isRemoteImageAllowed(context, it) }.orEmpty()
        if (loadUrl.isBlank()) {
            showCachedBitmapAsync(context, target, R.drawable.remote_photo_placeholder)
            return
        }
        target.tag = loadUrl
        // RESOURCE caches the decoded, transformed image on disk. fitCenter shows the whole photo,
        // whereas avatars are cropped to fill.
        Glide.with(context)
            .load(loadUrl)
            .signature(ShareHelper.buildCacheKey(context, cacheCategory, loadUrl, cacheVersion))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.remote_photo_placeholder)
            .error(R.drawable.remote_photo_placeholder)
            .fitCenter()
            .into(target)
    }

    /**
     * Warms Glide's caches at low priority without a target view. An empty version is used in the
     * cache key.
     */
    fun prefetchRemoteImage(context: Context, imageUrl: String, cacheCategory: String) {
        val target = imageUrl.trim().takeIf { isRemoteImageAllowed(context, it) }.orEmpty()
        if (target.isBlank()) return
        Glide.with(context.applicationContext)
            .load(target)
            .signature(ShareHelper.buildCacheKey(context, cacheCategory, target, ""))
            .diskCacheStrategy(
                if (cacheCategory == "avatar") {
                    DiskCacheStrategy.NONE
                } else {
                    DiskCacheStrategy.AUTOMATIC
                },
            )
            .priority(Priority.LOW)
            .preload()
    }

    fun isRemoteImageAllowed(context: Context, imageUrl: String?): Boolean {
        // Fails for any endpoint state other than READY. A null URL is checked as an empty string.
        val backendEndpoint = ActivityUtils.currentEndpoint(context.applicationContext)
        return backendEndpoint.state == EndpointState.READY &&
            TrustedQinghuanUrlPolicy.isSafeRemoteImageUrl(
                imageUrl.orEmpty(),
                backendEndpoint.normalizedBaseUrl,
            )
    }
}
