/*
 * Scales the image up by 12% and back down over each 900 ms cycle while heartbeatEnabled is true
 * and the view is in a window. The setter, onAttachedToWindow and onDetachedFromWindow all go
 * through start and stop, which share the one animator field. start does nothing while an animator
 * exists. stop clears the animator and resets the scale to 1, so a later attach or enable begins a
 * fresh pulse.
 */
package com.obdavio.qinghuan.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image that gently pulses (a heartbeat) while enabled and attached. */
class HeartbeatImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var animator: ValueAnimator? = null

    var heartbeatEnabled = false
        set(enabled) {
            if (field == enabled) return
            field = enabled
            if (enabled && isAttachedToWindow) start() else stop()
        }

    /**
     * The JVM name enableHeartbeat avoids a clash with setHeartbeatEnabled, the setter the
     * property already generates for Java callers.
     */
    @JvmName("enableHeartbeat")
    fun setHeartbeatEnabled(enabled: Boolean) {
        heartbeatEnabled = enabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (heartbeatEnabled) start()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private fun start() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(1f, 1.12f, 1f).apply {
            duration = 900L
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val scale = it.animatedValue as Float
                scaleX = scale
                scaleY = scale
            }
            start()
        }
    }

    private fun stop() {
        animator?.cancel()
        animator = null
        scaleX = 1f
        scaleY = 1f
    }
}
