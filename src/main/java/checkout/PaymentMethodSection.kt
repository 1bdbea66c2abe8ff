/*
 * Builds the checkout card that lists payment channels as radio-style rows and reports taps
 * through onSelected or onRetry. It holds no state, so the caller rebuilds it to show a new
 * selection or load state.
 */
package checkout

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import app.callback3.PayChannel
import app.ui.widget.createCardLayout
import app.ui.widget.createStyledTextView
import app.ui.widget.dpToPx

/**
 * The card that lists the payment channels. While loading, or when nothing is enabled, it shows
 * a line of text instead; a load error is tappable and retries.
 */
fun buildPaymentMethodSection(
    context: Context,
    methods: List<PayChannel>,
    selectedChannel: PayChannel?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onSelected: (PayChannel) -> Unit,
): LinearLayout = createCardLayout(14, context).apply {
    addView(createStyledTextView(context, "支付方式", 15f))
    // The first three cases apply only to an empty list. With channels present, they are listed
    // even while loading or after an error; for example, loading=true with two channels shows both
    // rows.
    when {
        loading && methods.isEmpty() -> addView(createStyledTextView(context, "正在读取支付方式…", 12f, "#817883", false))
        // A blank error counts as none and falls through to the empty-state line.
        !error.isNullOrBlank() && methods.isEmpty() -> addView(
            createStyledTextView(context, "$error\n轻触重试", 12f, "#D92F79", false).apply {
                isClickable = true
                setOnClickListener { onRetry() }
            }
        )
        methods.isEmpty() -> addView(createStyledTextView(context, "暂无可用的支付方式", 12f, "#817883", false))
        else -> methods.forEach { channel ->
            val selected = channel == selectedChannel
            // A channel equal to selectedChannel gets a filled marker and the accent color. With
            // no selection, every row is unselected.
            addView(
                createStyledTextView(
                    context,
                    (if (selected) "● " else "○ ") + channel.label,
                    14f,
                    if (selected) "#D92F79" else "#302832",
                    selected,
                    Gravity.CENTER_VERTICAL,
                ).apply {
                    minHeight = dpToPx(48, context)
                    isClickable = true
                    // The description is the bare label, without the marker.
                    contentDescription = channel.label
                    setOnClickListener { onSelected(channel) }
                },
                LinearLayout.LayoutParams(-1, -2),
            )
        }
    }
}
