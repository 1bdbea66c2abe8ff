/*
 * Converts dp to pixels and builds styled TextViews for dialogs laid out in code.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/** Small view helpers for dialogs built in code. */
object CallAdoptionRecord {
    /**
     * The result is truncated toward zero: 10 dp at density 2.75 gives 27 px, not 28.
     */
    @JvmStatic
    fun dp(value: Int, context: Context): Int = (value * context.resources.displayMetrics.density).toInt()

    @JvmStatic
    fun createLabel(context: Context, text: String, sizeSp: Float, color: String, bold: Boolean, gravity: Int): TextView =
        TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // parseColor throws IllegalArgumentException for an unparsable color string.
            setTextColor(Color.parseColor(color))
            if (bold) typeface = Typeface.DEFAULT_BOLD
            this.gravity = gravity
        }
}
