/*
 * The "Default" forms of the view helpers in ViewFactory.kt, as the screens call them: the trailing
 * mask says which arguments take the helper's default instead of the value passed (bit 3 the
 * colour, bit 4 the bold flag, bit 5 the gravity; for the margins bit 1 the top, bit 2 the bottom).
 * Where only one of bold and gravity is passed, the single style slot carries it.
 */
package app.ui.widget

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

fun createStyledTextViewDefault(
    context: Context,
    text: CharSequence,
    textSize: Float,
    color: String? = null,
    style: Int = Gravity.START,
    mask: Int = 16,
    gravity: Int = style,
): TextView {
    val textColor = if (mask and 8 != 0 || color == null) "#302832" else color
    val bold = if (mask and 16 != 0) true else style != 0
    val textGravity = when {
        mask and 32 != 0 -> Gravity.START
        mask and 16 != 0 -> gravity
        else -> gravity
    }
    return createStyledTextView(context, text, textSize, textColor, bold, textGravity)
}

@JvmName("createStyledTextViewDefaultOn")
fun Context.createStyledTextViewDefault(
    text: CharSequence,
    textSize: Float,
    color: String? = null,
    style: Int = Gravity.START,
    mask: Int = 16,
    gravity: Int = style,
): TextView = createStyledTextViewDefault(this, text, textSize, color, style, mask, gravity)

fun createEditTextDefault(context: Context, hint: String, inputType: Int, maxLines: Int, mask: Int): EditText =
    createEditText(
        context,
        hint,
        if (mask and 4 != 0) InputType.TYPE_CLASS_TEXT else inputType,
        if (mask and 8 != 0) 1 else maxLines,
    )

fun setMarginsDpDefault(view: View, top: Int = 0, bottom: Int = 0, mask: Int = 0) {
    view.setMarginsDp(if (mask and 2 != 0) 0 else top, if (mask and 4 != 0) 0 else bottom)
}

@JvmName("setMarginsDpDefaultOn")
fun View.setMarginsDpDefault(top: Int = 0, bottom: Int = 0, mask: Int = 0) {
    setMarginsDpDefault(this, top, bottom, mask)
}

fun setMarginsDp(view: View, topDp: Int = 0, bottomDp: Int = 0) {
    view.setMarginsDp(topDp, bottomDp)
}

/** The greet button with a listener object instead of a lambda. */
fun createGreetButton(context: Context, text: String, listener: View.OnClickListener): TextView =
    createGreetButton(context, text) { }.apply { setOnClickListener(listener) }
