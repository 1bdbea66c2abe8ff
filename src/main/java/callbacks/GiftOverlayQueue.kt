/*
 * Plays gift effects one at a time over a FrameLayout layer, taking payloads from a bounded queue.
 * enqueue adds a payload and calls playNext if nothing is playing. playNext picks the SVGA, SVG or
 * video loader from the normalized type, or shows a static card when the type is unknown or the
 * URL is blank. A card's removal is posted on the main-thread handler, and that cleanup calls
 * playNext again, so the queue drains itself. skipCurrent and release both cancel pending handler
 * posts and clear the layer, and once released, enqueue, skipCurrent, playNext and
 * showFallbackCard return early.
 */
package callbacks

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import constants.AnimatedView
import java.util.Locale

class GiftOverlayQueue(context: AppCompatActivity, val layer: FrameLayout) {
    /**
     * Delayed cleanups run on the main thread, where the layer's views may be touched.
     */
    val handler = Handler(Looper.getMainLooper())
    val svgLoader = GiftAnimationLoader(context.applicationContext)
    val svgaLoader = AnimationLoader(context.applicationContext)
    val mediaLoader = GiftAnimationLoader2(context.applicationContext)
    val queue = ArrayDeque<GiftPayload>()

    var playing = false
    var released = false
    var currentTask: AnimatedView? = null
    var videoView: VideoView? = null

    fun enqueue(payload: GiftPayload) {
        if (released) return
        // Keeps at most eight waiting payloads by dropping the oldest, so with eight queued a
        // ninth evicts the first.
        while (queue.size >= 8) queue.removeFirst()
        queue.addLast(payload)
        if (!playing) playNext()
    }

    fun skipCurrent() {
        if (released || !playing) return
        // Drops the pending cleanup so it cannot call playNext a second time after the call below.
        handler.removeCallbacksAndMessages(null)
        clearOverlay()
        playing = false
        playNext()
    }

    fun release() {
        if (released) return
        // Set before teardown so the guards in the other methods stop any further playback.
        released = true
        queue.clear()
        handler.removeCallbacksAndMessages(null)
        clearOverlay()
        svgLoader.executor.shutdownNow()
        svgaLoader.executor.shutdownNow()
        mediaLoader.executor.shutdownNow()
    }

    fun playNext() {
        // An empty queue ends playback and leaves the layer empty.
        if (released || queue.isEmpty()) { playing = false; clearOverlay(); return }
        playing = true
        val game = queue.removeFirst()
        val url = game.animationUrl
        // Case and surrounding spaces are normalized, so " SVGA " selects the SVGA loader.
        val type = game.animationType.trim().lowercase(Locale.ROOT)
        when {
            type == "svga" && url.isNotBlank() -> svgaLoader.loadAnimation(url, GiftOverlayCallback(this, game, 0))
            type == "svg" && url.isNotBlank() -> svgLoader.load(url, GiftOverlayCallback(this, game, 1))
            // Blank URLs and types not listed in FileExtensions.videoExtensions fall through to
            // the static card.
            type in FileExtensions.videoExtensions && url.isNotBlank() -> mediaLoader.loadAnimation(url, type, GiftOverlayCallback(this, game, 2))
            else -> showFallbackCard(game)
        }
    }

    fun showFallbackCard(game: GiftPayload) {
        if (released) return
        val container = LinearLayout(layer.context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(14))
            setBackgroundColor(Color.argb(88, 24, 12, 28))
        }
        val image = ImageView(layer.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        if (game.imageUrl.isNotBlank()) {
            Glide.with(image).load(game.imageUrl).into(image)
        }
        container.addView(image, LinearLayout.LayoutParams(dpToPx(220), dpToPx(220)))
        container.addView(
            TextView(layer.context).apply {
                // A blank title uses a default label, and a quantity of zero or less shows as ×1.
                text = "${game.title.ifBlank { "礼物" }} ×${game.quantity.coerceAtLeast(1)}"
                gravity = Gravity.CENTER; setTextColor(Color.WHITE); textSize = 16f
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(44)),
        )
        // The card stays for 2300 ms after its 420 ms entrance animation starts.
        showView(container, 2300L)
    }

    fun showView(view: View, durationMs: Long) {
        clearOverlay()
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        layer.addView(view, params)
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_X, 0.78f, 1.06f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.78f, 1.06f, 1f),
            )
            duration = 420L
            start()
        }
        // After the hold time the view fades out over 180 ms, and the parent check stops a view
        // that a skip or a newer showView already removed from advancing the queue again.
        val cleanupTask = Runnable { view.animate().alpha(0f).setDuration(180L).withEndAction { if (view.parent === layer) { clearOverlay(); playNext() } }.start() }
        handler.postDelayed(cleanupTask, durationMs)
    }

    fun clearOverlay() {
        currentTask?.cancel(true)
        currentTask = null
        videoView?.stopPlayback()
        videoView = null
        layer.removeAllViews()
    }

    /**
     * Truncates toward zero, so 18 dp at density 2.75 gives 49.5 and then 49 px.
     */
    fun dpToPx(value: Int): Int = (value * layer.context.resources.displayMetrics.density).toInt()
}
