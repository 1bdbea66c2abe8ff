package bitmap

import android.graphics.Bitmap

/** Hands out bitmaps of a size and takes back ones no longer used (image loader bitmap pool). */
interface BitmapRecycler {
    fun put(bitmap: Bitmap)

    fun get(width: Int, height: Int, config: Bitmap.Config?): Bitmap

    fun getDirty(width: Int, height: Int, config: Bitmap.Config?): Bitmap
}
