/*
 * Turns crop-screen callbacks into state changes, chosen by mode. Mode 0 takes a list of picked
 * URIs; the other modes take a slider progress Int for zoom, horizontal offset or vertical offset.
 * Each branch writes fields on the crop view, calls invalidate so that onDraw repaints, and
 * updates the matching label. The argument cast is unchecked, so a caller must pass the type that
 * matches its mode.
 */
package app.profile

import android.net.Uri
import android.widget.Toast
import com.obdavio.qinghuan.profile.AvatarCropActivity

class AvatarCropChangeListener(
    private val activity: AvatarCropActivity,
    private val mode: Int
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val uris = arg as List<Uri>
                // Only the first URI is used, and an empty list does nothing. The previous source
                // is released only after the new one decodes, so a failed decode keeps the current
                // image.
                uris.firstOrNull()?.let { uri ->
                    val bitmap = activity.decodeBitmap(uri)
                    if (bitmap == null) {
                        Toast.makeText(activity, "无法读取所选图片", Toast.LENGTH_SHORT).show()
                    } else {
                        activity.releaseSourceUri()
                        activity.sourceUri = uri
                        activity.hasImage = true
                        activity.cropView.bitmap = bitmap
                        activity.cropView.invalidate()
                        // Runs after the new bitmap is set, so the freshly loaded image starts
                        // from reset crop values.
                        activity.resetCropValues()
                        Toast.makeText(activity, "图片已载入，可移动和缩放", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> {
                val progress = arg as Int
                // Progress is clamped to 0..80 and mapped to a zoom of 1.00..1.80, e.g. progress
                // 40 gives 1.4; the label shows progress + 100, here 140%.
                val zoom = (progress.coerceIn(0, 80) + 100) / 100f
                activity.cropView.zoom = zoom
                activity.cropView.invalidate()
                activity.zoomValue.text = (progress + 100).toString() + "%"
            }
            2 -> {
                val progress = arg as Int
                // Progress 0..84 maps to an offset of -42..42, so progress 42 centres the image;
                // AvatarCropView turns the offset into a shift of offset/312 of the frame size.
                activity.cropView.horizontalOffset = progress.coerceIn(0, 84) - 42
                activity.cropView.invalidate()
                activity.horizontalValue.text = activity.cropView.horizontalOffset.toString()
            }
            else -> {
                val progress = arg as Int
                activity.cropView.verticalOffset = progress.coerceIn(0, 84) - 42
                activity.cropView.invalidate()
                activity.verticalValue.text = activity.cropView.verticalOffset.toString()
            }
        }
    }
}
