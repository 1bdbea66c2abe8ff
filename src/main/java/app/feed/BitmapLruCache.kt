/*
 * Caches bitmaps by Int key, evicting least recently used ones once their summed kilobyte sizes
 * exceed maxSize.
 */
package app.feed

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(
  maxSize: Int,
) : LruCache<Int, Bitmap>(maxSize) {
  // Entries are measured in kilobytes.
  override fun sizeOf(key: Int, value: Bitmap): Int = value.allocationByteCount / 1024
}
