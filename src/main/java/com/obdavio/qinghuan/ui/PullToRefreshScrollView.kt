package com.obdavio.qinghuan.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import app.actions.ViewAnimationUpdateListener

/**
 * A scroll view whose content can be pulled down from the top; a pull past the threshold calls
 * the refresh action. The content (contentView, or nothing) follows the pull distance and springs
 * back on release.
 */
open class PullToRefreshScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {
    var pullDistance = 0f
    var contentView: View? = null
    var refreshing = false
        private set
    private var onRefresh: (() -> Unit)? = null
    private var downY = 0f
    private var pulling = false
    private var settleAnimator: ValueAnimator? = null
    private val threshold get() = 72 * resources.displayMetrics.density
    private val maxPull get() = 120 * resources.displayMetrics.density

    fun setOnRefresh(action: () -> Unit) {
        onRefresh = action
    }

    fun setPullRefreshContent(view: View?) {
        contentView = view
    }

    /** Ends a refresh that finished. */
    fun finishRefresh() {
        refreshing = false
        settleTo(0f)
    }

    /** Ends a refresh that was dropped (a newer load took over or it failed). */
    fun cancelRefresh() = finishRefresh()

    /** True when the bottom of the content is within about one screen. */
    fun nearBottom(): Boolean {
        val child = getChildAt(0) ?: return false
        return scrollY + height >= child.height - height
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downY = ev.y
            pulling = false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && scrollY == 0 && !refreshing &&
            ev.y - downY > 8 * resources.displayMetrics.density
        ) {
            pulling = true
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!pulling) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                pullDistance = ((ev.y - downY) * 0.5f).coerceIn(0f, maxPull)
                contentView?.translationY = pullDistance
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                if (ev.actionMasked == MotionEvent.ACTION_UP && pullDistance >= threshold && !refreshing) {
                    refreshing = true
                    onRefresh?.invoke()
                }
                settleTo(0f)
            }
        }
        return true
    }

    private fun settleTo(target: Float) {
        settleAnimator?.cancel()
        if (pullDistance == target) return
        settleAnimator = ValueAnimator.ofFloat(pullDistance, target).apply {
            duration = 220L
            addUpdateListener(ViewAnimationUpdateListener(this@PullToRefreshScrollView, 1))
            start()
        }
    }
}
