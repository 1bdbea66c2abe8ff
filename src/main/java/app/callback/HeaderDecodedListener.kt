package app.callback

import android.graphics.ImageDecoder
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * ImageDecoder header listener for BitmapLoader.decodeSampledBitmap (kind 0): on API 28 and up the
 * decoder samples the image the way the older path does, doubling the sample size until the
 * longer side fits within 1600 px.
 */
@RequiresApi(Build.VERSION_CODES.P)
class HeaderDecodedListener(private val kind: Int) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        var sampleSize = 1
        while (maxOf(info.size.width / sampleSize, info.size.height / sampleSize) > 1600) {
            sampleSize *= 2
        }
        decoder.setTargetSampleSize(sampleSize)
    }
}
