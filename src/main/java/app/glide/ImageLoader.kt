/*
 * Keeps a persistent image-cache epoch counter in SharedPreferences and loads URLs into ImageViews
 * through Glide. Separate shared instances are provided for the two roles.
 */
package app.glide

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine

/**
 * 图片加载器，通过 Glide 加载和显示图片，并维护图片缓存纪元。
 */
class ImageLoader : ImageEngine {
    /**
     * 将图片缓存纪元加 1（至少为 1）并同步提交，提交失败时抛出 [IllegalStateException]。
     */
    @Synchronized
    fun bumpEpoch(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(
            "qinghuan_image_cache_epoch",
            Context.MODE_PRIVATE,
        )
        // A missing key reads as 0, so the first bump stores 1. coerceAtLeast keeps the result at
        // 1 or more if the addition wraps, e.g. Long.MAX_VALUE + 1 becomes 1.
        val nextEpoch = (preferences.getLong("epoch", 0L) + 1L).coerceAtLeast(1L)
        // commit writes synchronously and returns whether it succeeded. Together with
        // @Synchronized, this stops two bumps on the same instance from reading the same old
        // value.
        check(preferences.edit().putLong("epoch", nextEpoch).commit())
    }

    /**
     * 加载图片到 ImageView。
     *
     * 通过 Glide 按 URL 加载，并按指定尺寸覆盖目标大小。
     *
     * @param context 上下文
     * @param imageView 目标 ImageView
     * @param url 图片 URL
     * @param width 目标宽度
     * @param height 目标高度
     */
    fun loadInto(context: Context, imageView: ImageView, url: String, width: Int, height: Int) {
        // override fixes the decode size at width × height instead of the view's measured size.
        Glide.with(context).load(url).override(width, height).into(imageView)
    }

    // PictureSelector takes the loader instance as its image engine.
    override fun loadImage(context: Context, imageView: ImageView, url: String, width: Int, height: Int) =
        loadInto(context, imageView, url, width, height)

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun pauseRequests(context: Context) {
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }

    companion object {
        private val epochInstance = ImageLoader()
        private val loaderInstance = ImageLoader()
        fun getEpochInstance(): ImageLoader = epochInstance
        fun getLoaderInstance(): ImageLoader = loaderInstance
    }
}
