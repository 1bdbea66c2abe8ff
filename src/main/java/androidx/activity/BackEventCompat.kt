/*
 * Copies a platform BackEvent's touch position, progress and swipe edge into read-only fields when
 * the object is built, and formats all four values as a single debug string.
 */
package androidx.activity

import android.window.BackEvent
import app.tasks.ViewTextUtils

class BackEventCompat(backEvent: BackEvent) {
    val touchX: Float
    val touchY: Float
    val progress: Float
    val swipeEdge: Int

    init {
        val helper = a_2.a
        val x = helper.d(backEvent)
        val y = helper.e(backEvent)
        val p = helper.b(backEvent)
        val edge = helper.c(backEvent)
        touchX = x
        touchY = y
        progress = p
        swipeEdge = edge
    }

    /**
     * Builds the text up to "swipeEdge=" in a StringBuilder, then passes that builder, the edge
     * value and the closing brace to ViewTextUtils.concatIntChar.
     */
    override fun toString(): String {
        return ViewTextUtils.concatIntChar(
            StringBuilder("BackEventCompat{touchX=").append(touchX).append(", touchY=").append(touchY)
                .append(", progress=").append(progress).append(", swipeEdge="),
            swipeEdge,
            '}'
        )
    }
}
