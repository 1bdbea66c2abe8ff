package decode

import android.graphics.Bitmap
import bitmap.BitmapRecycler

/** Told when an image decoder has read the bounds and when it has decoded a bitmap. */
interface DecodeListener {
    fun onObtainBounds()

    fun onDecodeComplete(bitmap: Bitmap, pool: BitmapRecycler)
}
