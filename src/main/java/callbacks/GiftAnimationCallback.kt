/*
 * Receives the result of an asynchronous gift-animation load and shows it inside the activity's
 * container, in one of two modes fixed by the constructor used. In mode 0 the result is SVG text,
 * rendered to a Picture and shown in an ImageView with a short entrance animation. In mode 1 it is
 * a File played in a VideoView. Both paths stop early if the activity is finishing or destroyed,
 * clear the container, store the new view on the activity and schedule finish() as a fallback.
 * Most failures show a message in messageView and finish after 1.2 seconds.
 */
package callbacks

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.obdavio.qinghuan.gift.GiftAnimationActivity
import java.io.File

// mode 0 shows an SVG animation from its text, mode 1 plays a downloaded video file
class GiftAnimationCallback : (Result<Any?>) -> Unit {
    /**
     * Fixed at construction: 1 from the (activity, container, messageView) constructor, 0 from the
     * (activity, messageView, container) one. invoke treats any value other than 0 like 1.
     */
    val mode: Int
    val activity: GiftAnimationActivity
    val container: FrameLayout
    val messageView: TextView

    /**
     * Only the argument order tells the two constructors apart, so container before messageView
     * selects video mode 1.
     */
    constructor(activity: GiftAnimationActivity, container: FrameLayout, messageView: TextView) {
        mode = 1
        this.activity = activity
        this.container = container
        this.messageView = messageView
    }

    /**
     * Swapping the last two arguments selects SVG mode 0, so callers must pass them in exactly
     * this order.
     */
    constructor(activity: GiftAnimationActivity, messageView: TextView, container: FrameLayout) {
        mode = 0
        this.activity = activity
        this.messageView = messageView
        this.container = container
    }

    /**
     * Touches views directly, so like any Android view code it has to run on the main thread.
     */
    override fun invoke(result: Result<Any?>) {
        when (mode) {
            0 -> {
                // Does nothing once the activity is going away, so no views are added to a closing
                // window.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // Both a failed Result and a successful null give null here.
                val svg = result.getOrNull() as String?
                if (svg == null) {
                    messageView.text = "礼物动画加载失败"
                    // Nothing is rendered in this case, and the activity closes 1.2 seconds after
                    // the message is set.
                    messageView.postDelayed({ activity.finish() }, 1_200L)
                    return
                }
                container.removeAllViews()
                // Parse and render errors are caught and become null, so malformed SVG takes the
                // failure branch instead of throwing.
                val picture = runCatching { com.caverock.androidsvg.SVG.getFromString(svg).renderToPicture() }.getOrNull()
                if (picture == null) {
                    messageView.text = "礼物动画加载失败"
                    // The message box is 180 by 56 dp, for example 540 by 168 pixels at density
                    // 3.0.
                    val width = (180 * activity.resources.displayMetrics.density).toInt()
                    val height = (56 * activity.resources.displayMetrics.density).toInt()
                    // The container was just cleared, so messageView is added back to it,
                    // centered.
                    container.addView(messageView, FrameLayout.LayoutParams(width, height, Gravity.CENTER))
                    messageView.postDelayed({ activity.finish() }, 1_200L)
                    return
                }
                val view = ImageView(activity).apply {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    setImageDrawable(PictureDrawable(picture))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setOnClickListener { activity.finish() }
                }
                activity.animationImageView = view
                // An alpha of 88 out of 255 gives a translucent dark tint behind the animation.
                container.setBackgroundColor(Color.argb(88, 24, 12, 28))
                container.addView(view, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
                // All four properties run together over 1450 ms. The view fades in, grows from 72%
                // to 108% scale and settles at 100%, and swings from -4 to 3 to 0 degrees.
                AnimatorSet().apply {
                    playTogether(
                        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f, 1f, 0.9f, 1f),
                        ObjectAnimator.ofFloat(view, View.SCALE_X, 0.72f, 1.08f, 1f),
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.72f, 1.08f, 1f),
                        ObjectAnimator.ofFloat(view, View.ROTATION, -4f, 3f, 0f),
                    )
                    duration = 1_450L
                    start()
                }
                // Closes the activity after 5 seconds, or sooner if the view is tapped.
                container.postDelayed({ activity.finish() }, 5_000L)
            }
            else -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                // A failed load or a null file closes the activity through finishAndClear, with no
                // error message.
                val file = result.getOrNull() as File?
                if (file == null) {
                    activity.finishAndClear(container)
                    return
                }
                container.removeAllViews()
                val view = VideoView(activity).apply {
                    setVideoPath(file.absolutePath)
                    // Plays once, and the info listener reports only
                    // MEDIA_INFO_VIDEO_RENDERING_START as handled.
                    setOnPreparedListener { media ->
                        media.isLooping = false
                        media.setOnInfoListener { _, what, _ -> what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START }
                    }
                    // The normal end of playback closes the activity.
                    setOnCompletionListener { activity.finish() }
                    // On a playback error the video is removed, the failure message is shown at
                    // 180 by 56 dp, and the activity closes after 1.2 seconds. Returning true
                    // marks the error as handled, so MediaPlayer does not go on to call the
                    // completion listener.
                    setOnErrorListener { _, _, _ ->
                        container.removeView(this)
                        messageView.text = "礼物动画播放失败"
                        val width = (180 * activity.resources.displayMetrics.density).toInt()
                        val height = (56 * activity.resources.displayMetrics.density).toInt()
                        container.addView(messageView, FrameLayout.LayoutParams(width, height, Gravity.CENTER))
                        container.postDelayed({ activity.finish() }, 1_200L)
                        true
                    }
                    setOnClickListener { activity.finish() }
                }
                activity.videoView = view
                container.setBackgroundColor(Color.argb(88, 24, 12, 28))
                container.addView(view, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
                view.start()
                // Upper limit: the activity closes after 15 seconds even if the video is longer or
                // has stalled.
                container.postDelayed({ activity.finish() }, 15_000L)
            }
        }
    }
}
