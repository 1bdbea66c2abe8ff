package app.feed

import android.graphics.Bitmap
import android.util.LruCache

/** Decoded drawable resources by resource id, bounded by [maxKilobytes] of bitmap memory. */
class BitmapMemoryCache(maxKilobytes: Int) : LruCache<Int, Bitmap>(maxKilobytes) {
    override fun sizeOf(key: Int, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}

/** The shared cache the image tasks fill: the image loader's. */
object BitmapCacheHolder {
    val cache: BitmapMemoryCache get() = ImageLoader.bitmapCache
}
