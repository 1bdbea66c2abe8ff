package callbacks

import android.graphics.drawable.PictureDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import java.io.File

/**
 * Receives one downloaded gift animation for the chat overlay and shows it on the queue's layer.
 * Kind 0 is SVGA (no SVGA player is bundled, so the gift's card is shown), 1 SVG text, 2 a video
 * file. A failed download, or an animation that can't be drawn, shows the card instead.
 */
class GiftOverlayCallback(
    val queue: GiftOverlayQueue,
    val payload: GiftPayload,
    val kind: Int,
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        if (queue.released) return
        val value = result.getOrNull()
        when {
            value == null || kind == 0 -> queue.showFallbackCard(payload)
            kind == 1 -> {
                val picture = runCatching { com.caverock.androidsvg.SVG.getFromString(value as String).renderToPicture() }.getOrNull()
                if (picture == null) {
                    queue.showFallbackCard(payload)
                    return
                }
                val view = ImageView(queue.layer.context).apply {
                    // Pictures are drawn in software.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    setImageDrawable(PictureDrawable(picture))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                queue.showView(view, 2300L)
            }
            else -> {
                // The video plays once; its end or an error moves the queue on.
                queue.clearOverlay()
                val video = VideoView(queue.layer.context)
                queue.videoView = video
                video.setOnPreparedListener(PreparedListener(video, 0))
                video.setOnCompletionListener(CompletionListener(queue, 0))
                video.setOnErrorListener(MediaErrorListener(queue, payload, 0))
                queue.layer.addView(
                    video,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER),
                )
                video.setVideoPath((value as File).absolutePath)
            }
        }
    }
}
