/*
 * Runs one of four crop-screen commands, chosen by mode, when invoked as a no-argument function:
 * rotate the preview, export the crop, close the screen, or reset. Export renders the view's
 * current bitmap into a 720×720 ARGB_8888 bitmap through the same drawCroppedBitmap used for the
 * on-screen preview, so the saved avatar matches what was framed. It then hands that bitmap to
 * AppUtils.saveAvatar and sets RESULT_OK and finishes only when saving succeeds.
 */
package app.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.widget.Toast
import app.util2.AppUtils
import com.obdavio.qinghuan.profile.AvatarCropActivity

class AvatarCropAction(
    private val activity: AvatarCropActivity,
    private val mode: Int
) : () -> Unit {

    override fun invoke() = when (mode) {
        0 -> {
            // Steps a quarter turn; the double modulo keeps the value in 0..359 even for a
            // negative rotation, e.g. 270 becomes 360 % 360 = 0.
            activity.cropView.rotation = ((activity.cropView.rotation + 90) % 360 + 360) % 360
            activity.cropView.invalidate()
        }
        1 -> {
            // Export is refused until a picked image has loaded successfully and set hasImage.
            if (!activity.hasImage) {
                Toast.makeText(activity, "请先从相册选择头像图片", Toast.LENGTH_SHORT).show()
            } else {
                // The whole 720 px output is passed as the frame, so zoom, offsets and rotation
                // scale from the preview frame to the output size.
                val output = activity.cropView.bitmap?.let { source ->
                    Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888).also { bitmap ->
                        activity.cropView.drawCroppedBitmap(
                            Canvas(bitmap),
                            source,
                            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                        )
                    }
                }
                // A null output (no bitmap in the view) and a failed save both reach the same
                // failure toast, and the screen stays open.
                if (output != null && AppUtils.saveAvatar(activity, output)) {
                    Toast.makeText(activity, "头像已裁剪，正在返回上传", Toast.LENGTH_SHORT).show()
                    activity.setResult(android.app.Activity.RESULT_OK)
                    activity.finish()
                } else {
                    Toast.makeText(activity, "头像保存失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
        2 -> {
            activity.finish()
        }
        else -> {
            // Every mode other than 0 to 2 resets the crop values.
            activity.resetCropValues()
        }
    }
}
