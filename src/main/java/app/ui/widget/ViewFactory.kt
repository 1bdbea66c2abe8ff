/*
 * Top-level helpers that build styled views in code, sizing everything in dp converted through
 * dpToPx with the context's display density. Most helpers return a configured view and leave
 * adding it and choosing layout params to the caller. showTransientNotice instead attaches a
 * short-lived message to a given container, replaces any notice it showed before, and removes the
 * message after it fades out.
 */
package app.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavio.qinghuan.R

/**
 * Applies the same padding on all four sides over a drawable resource background.
 */
fun createCardLayout(paddingDp: Int, context: Context): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.dynamic_card_background)
        setPadding(
            dpToPx(paddingDp, context),
            dpToPx(paddingDp, context),
            dpToPx(paddingDp, context),
            dpToPx(paddingDp, context)
        )
    }

/**
 * Builds a row whose whole surface runs onClick. A title-over-detail column takes all the width
 * left beside a fixed 44 by 48dp chevron cell. The content description joins title and detail so
 * that the row is read as one item.
 */
fun createActionRow(
    context: Context,
    title: String,
    detail: String,
    onClick: () -> Unit,
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dpToPx(70, context)
        isClickable = true
        isFocusable = true
        contentDescription = "$title，$detail"
        setOnClickListener { onClick() }

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(createStyledTextView(context, title, 15f, "#302832", true))
                addView(createStyledTextView(context, detail, 11f, "#817883", false))
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        addView(
            createStyledTextView(context, "›", 22f, "#AAA1AC", false, Gravity.CENTER),
            LinearLayout.LayoutParams(dpToPx(44, context), dpToPx(48, context)),
        )
    }
}

/**
 * White, bold, centred text over a drawable resource background, at least 52dp tall.
 */
fun createGreetButton(context: Context, text: String, onClick: () -> Unit): TextView {
    return createStyledTextView(context, text, 15f, "#FFFFFF", true, Gravity.CENTER).apply {
        minHeight = dpToPx(52, context)
        setBackgroundResource(R.drawable.encounter_greet_background)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }
}

/**
 * The title takes createStyledTextView's defaults: dark, bold and start-aligned. An empty detail
 * adds no second line.
 */
fun createTitleDetailColumn(context: Context, title: String, detail: String): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dpToPx(66, context)
        addView(createStyledTextView(context, title, 20f))
        if (detail.isNotEmpty()) addView(createStyledTextView(context, detail, 11f, "#817883", false))
    }
}

/**
 * A multi-line field, with maxLines above 1, gets an 88dp minimum height instead of 52dp.
 */
fun createEditText(context: Context, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT, maxLines: Int = 1): EditText =
    EditText(context).apply {
        this.hint = hint
        this.inputType = inputType
        minHeight = dpToPx(if (maxLines > 1) 88 else 52, context)
        this.maxLines = maxLines
        setTextColor(Color.parseColor("#302832"))
        setHintTextColor(Color.parseColor("#9B929D"))
        textSize = 14f
        setPadding(dpToPx(14, context), dpToPx(10, context), dpToPx(14, context), dpToPx(10, context))
        setBackgroundResource(R.drawable.dynamic_more_background)
    }

/**
 * The defaults give dark, bold, start-aligned text. A malformed colour string makes
 * Color.parseColor throw.
 */
fun createStyledTextView(
    context: Context,
    text: CharSequence,
    textSize: Float,
    color: String = "#302832",
    bold: Boolean = true,
    gravity: Int = Gravity.START,
): TextView {
    return TextView(context).apply {
        this.text = text
        this.textSize = textSize
        setTextColor(Color.parseColor(color))
        this.gravity = gravity
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}

/**
 * Truncates toward zero, so small values can shrink at low density: 1dp at density 0.75 becomes
 * 0px.
 */
fun dpToPx(value: Int, context: Context): Int {
    return (value * context.resources.displayMetrics.density).toInt()
}

/**
 * Replaces the view's layout params outright with full-width, wrap-height LinearLayout params. Any
 * earlier size, weight or side margins are lost, and the params suit a LinearLayout parent.
 */
fun View.setMarginsDp(topDp: Int = 0, bottomDp: Int = 0) {
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = dpToPx(topDp, context)
        bottomMargin = dpToPx(bottomDp, context)
    }
}

/**
 * Shows one rounded notice near the bottom of root for about 2.8 seconds. It fades and slides in
 * over 180ms, waits until 2600ms after the call, then fades out over 180ms and removes itself.
 */
fun showTransientNotice(root: ViewGroup, message: String) {
    // A notice already showing under the same tag is removed first, so a new call replaces the old
    // notice rather than stacking on it.
    root.findViewWithTag<View>("qinghuan-transient-notice")?.let(root::removeView)
    val density = root.resources.displayMetrics.density
    fun dp(value: Int) = (value * density).toInt()
    val noticeView = TextView(root.context).apply {
        tag = "qinghuan-transient-notice"
        text = "●  $message"
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setPadding(dp(15), dp(8), dp(15), dp(8))
        setTextColor(Color.WHITE)
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#E61A2A25"))
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), Color.parseColor("#314F8E79"))
        }
        alpha = 0f
        translationY = dp(12).toFloat()
        contentDescription = message
    }
    // The layout params must match the parent type. In a FrameLayout the notice is pinned
    // bottom-centre, in a LinearLayout it is only centred horizontally at the end of the children,
    // and any other parent gets margins with no gravity.
    val params = when (root) {
        is FrameLayout -> FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            leftMargin = dp(24)
            rightMargin = dp(24)
            bottomMargin = dp(82)
        }
        is LinearLayout -> LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            leftMargin = dp(24)
            rightMargin = dp(24)
            bottomMargin = dp(82)
        }
        else -> ViewGroup.MarginLayoutParams(-2, -2).apply {
            leftMargin = dp(24)
            rightMargin = dp(24)
            bottomMargin = dp(82)
        }
    }
    root.addView(noticeView, params)
    // The notice starts transparent and 12dp low, so this brings it up into place.
    noticeView.animate().alpha(1f).translationY(0f).setDuration(180L).start()
    noticeView.postDelayed({
        noticeView.animate()
            .alpha(0f)
            .translationY(dp(12).toFloat())
            .setDuration(180L)
            .withEndAction { root.removeView(noticeView) }
            .start()
    }, 2600L)
}
