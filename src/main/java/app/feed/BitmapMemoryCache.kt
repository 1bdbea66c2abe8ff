package app.feed

/** Decoded drawable resources by resource id: the first commit's kilobyte-sized cache. */
typealias BitmapMemoryCache = BitmapLruCache

/** The shared cache the image tasks fill: the image loader's. */
object BitmapCacheHolder {
    val cache: BitmapMemoryCache get() = ImageLoader.bitmapCache
}
