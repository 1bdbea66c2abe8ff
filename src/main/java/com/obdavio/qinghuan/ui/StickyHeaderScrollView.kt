package com.obdavio.qinghuan.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.d_2

/**
 * The home screen's scroll view: pull to refresh, and the category tabs (stickyView, found after
 * layout with its offset stickyOffset) stay pinned to the top once scrolled past.
 */
class StickyHeaderScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PullToRefreshScrollView(context, attrs, defStyleAttr) {
    var stickyView: View? = null
    var stickyOffset = DEFAULT_STATE
    var headerAnchor: View? = null

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) post(d_2(this, 13))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateStickyTranslation(t)
    }

    /** Keeps the sticky view at the top edge once the scroll passes its offset. */
    fun updateStickyTranslation(scrollY: Int) {
        val view = stickyView ?: return
        view.translationY = (scrollY - stickyOffset).coerceAtLeast(0).toFloat()
    }

    fun clearSticky() {
        stickyView?.translationY = 0f
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
