/*
 * Draws a clickable span in a fixed color and bold, without underline, and runs the given action
 * when tapped.
 */
package app.auth

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal class ColoredClickableSpan(
    private val color: Int,
    private val onClickAction: () -> Any?,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClickAction()
    }

    override fun updateDrawState(ds: TextPaint) {
        // The base styling is applied first, so the three settings below override it.
        super.updateDrawState(ds)
        ds.color = color
        ds.isUnderlineText = false
        ds.isFakeBoldText = true
    }
}
