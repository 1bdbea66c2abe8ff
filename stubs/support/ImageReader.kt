// Stands for Glide's package-private com.bumptech.glide.load.resource.bitmap.ImageReader, which R8 merged into
// telsavik/LocationDispatcher.kt under an obfuscated name. Written from the overrides there only.
package support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.load.ImageHeaderParser

interface ImageReader {
    fun decodeBitmap(options: BitmapFactory.Options?): Bitmap?
    fun getImageType(): ImageHeaderParser.ImageType
    fun getImageOrientation(): Int
    fun stopGrowingBuffers()
}
