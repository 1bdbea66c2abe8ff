/*
 * Builds a rounded, scrollable dialog entirely in code from a Spec. The constructor lays out a
 * symbol badge, an optional title and message, an optional caller view, an optional single-choice
 * list and a column of positive, neutral and negative buttons, then applies the cancel rules and
 * window dimming. Every list row and button goes through trigger, which reports the choice to the
 * matching Spec listener and then dismisses. show sizes the window once it is attached, and
 * getButton hands out the built buttons.
 */
package app.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class StyledDialog(
    context: Context,
    private val spec: DialogSpec,
) : Dialog(context) {
    /**
     * These are assigned while init builds the button column, so getButton works as soon as
     * construction finishes.
     */
    private lateinit var positiveButton: TextView
    private lateinit var neutralButton: TextView
    private lateinit var negativeButton: TextView
    /**
     * Stays null when the Spec has no non-blank message.
     */
    private var messageView: TextView? = null

    /**
     * Views are added to root from top to bottom, and root is then wrapped in a ScrollView so a
     * long list or message can scroll. Only after that are the cancel behaviour and window styling
     * set.
     */
    init {
        // Drops the platform title bar, because any title is drawn as a plain TextView below the
        // badge.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(this.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(16))
            background = createRoundedBackground(24, "#FFFCFE", "#E8DDE6")
        }
        root.addView(
            TextView(this.context).apply {
                text = "✦"
                gravity = Gravity.CENTER
                textSize = 18f
                setTextColor(Color.parseColor("#D92F79"))
                background = createRoundedBackground(18, "#FFF0F6", null)
                contentDescription = "清欢提示"
            },
            LinearLayout.LayoutParams(dp(44), dp(44)).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )

        // A null or blank title or message adds no view at all, so it leaves no empty padding
        // behind.
        spec.title?.takeUnless { it.isBlank() }?.let { title ->
            root.addView(
                createTextView(title, 21f, "#241D27", true, Gravity.CENTER).apply {
                    setPadding(0, dp(12), 0, 0)
                },
                matchWrap(),
            )
        }
        spec.message?.takeUnless { it.isBlank() }?.let { message ->
            root.addView(
                createTextView(message, 13f, "#716773", false, Gravity.CENTER).apply {
                    setLineSpacing(dp(3).toFloat(), 1f)
                    setPadding(0, dp(9), 0, dp(2))
                    // A message that carries ClickableSpans becomes tappable here.
                    applyLinkMovement(message)
                    messageView = this
                },
                matchWrap(),
            )
        }
        spec.customView?.let { customView ->
            (customView.parent as? ViewGroup)?.removeView(customView)
            root.addView(customView, matchWrap { topMargin = dp(12) })
        }
        spec.items?.let { items ->
            root.addView(
                LinearLayout(this.context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(10), 0, 0)
                    items.forEachIndexed { index, item ->
                        val selected = spec.singleChoiceIndex == index
                        addView(
                            createTextView(
                                text = if (selected) "✓  $item" else item,
                                textSize = 14f,
                                color = if (selected) "#D92F79" else "#3B323D",
                                bold = selected,
                                gravity = Gravity.CENTER_VERTICAL,
                            ).apply {
                                minHeight = dp(50)
                                setPadding(dp(14), 0, dp(14), 0)
                                background = createRoundedBackground(
                                    15,
                                    if (selected) "#FFF0F6" else "#F8F4F7",
                                    "#EEE4EC",
                                )
                                isClickable = true
                                isFocusable = true
                                contentDescription = item
                                // The listener receives the row index as which, and then the
                                // dialog dismisses.
                                setOnClickListener { trigger(spec.itemListener, index) }
                            },
                            matchWrap {
                                topMargin = if (index == 0) 0 else dp(8)
                            },
                        )
                    }
                },
                matchWrap(),
            )
        }

        root.addView(
            LinearLayout(this.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(14), 0, 0)
                positiveButton = createTextView(
                    text = spec.positiveLabel.orEmpty(),
                    textSize = 15f,
                    color = "#FFFFFF",
                    bold = true,
                    gravity = Gravity.CENTER,
                ).apply {
                    minHeight = dp(52)
                    background = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(Color.parseColor("#E23A83"), Color.parseColor("#6EA9F5")),
                    ).apply { cornerRadius = dp(18).toFloat() }
                    // A null or blank label hides the button with GONE, so it takes no space in
                    // the column.
                    visibility = if (spec.positiveLabel.isNullOrBlank()) View.GONE else View.VISIBLE
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { trigger(spec.positiveListener, DialogInterface.BUTTON_POSITIVE) }
                }
                addView(positiveButton, LinearLayout.LayoutParams(-1, dp(52)))

                neutralButton = createTextView("", 14f, "#4D82C9", true, Gravity.CENTER).apply {
                    minHeight = dp(48)
                    background = createRoundedBackground(16, "#EEF5FF", "#DCE9FA")
                    // Always hidden and unlabelled, and a click on it only dismisses.
                    visibility = View.GONE
                    isClickable = true
                    isFocusable = true
                    // Spec carries no neutral listener
                    setOnClickListener { trigger(null, DialogInterface.BUTTON_NEUTRAL) }
                }
                addView(neutralButton, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = 0 })

                negativeButton = createTextView(
                    text = spec.negativeLabel.orEmpty(),
                    textSize = 14f,
                    color = "#675D69",
                    bold = true,
                    gravity = Gravity.CENTER,
                ).apply {
                    minHeight = dp(48)
                    visibility = if (spec.negativeLabel.isNullOrBlank()) View.GONE else View.VISIBLE
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { trigger(spec.negativeListener, DialogInterface.BUTTON_NEGATIVE) }
                }
                addView(negativeButton, LinearLayout.LayoutParams(-1, dp(48)))
            },
            matchWrap(),
        )

        setContentView(
            ScrollView(this.context).apply {
                // Fill-viewport lets root stretch to fill the scroll area when the content is
                // short.
                isFillViewport = true
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(root, FrameLayout.LayoutParams(-1, -2))
            }
        )
        // setCancelable runs afterwards so spec.cancelable has the final say, because enabling
        // touch-outside cancelling also turns cancelable on.
        setCanceledOnTouchOutside(spec.cancelableOnTouchOutside)
        setCancelable(spec.cancelable)
        setOnCancelListener(spec.cancelListener)
        window?.run {
            // A transparent window background lets root's rounded corners show instead of the
            // default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.54f }
        }
    }

    /**
     * The width can be set only once the window is showing. Example at density 3 on a 1080px-wide
     * screen: min(1062, 1080 - 96) = 984px. coerceAtLeast(1) keeps the width positive when the
     * screen is narrower than the 32dp margin.
     */
    override fun show() {
        super.show()
        // At most 354dp wide, keeping a 32dp total margin on narrow screens
        val side = dp(32)
        val width = minOf(dp(354), context.resources.displayMetrics.widthPixels - side)
        window?.setLayout(width.coerceAtLeast(1), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Any value other than BUTTON_NEUTRAL or BUTTON_NEGATIVE, including unknown ones, returns the
     * positive button.
     */
    fun getButton(which: Int): TextView = when (which) {
        DialogInterface.BUTTON_NEUTRAL -> neutralButton
        DialogInterface.BUTTON_NEGATIVE -> negativeButton
        else -> positiveButton
    }

    /**
     * The listener runs first, while the dialog is still showing, and dismiss follows whether or
     * not a listener was given.
     */
    private fun trigger(listener: DialogInterface.OnClickListener?, which: Int) {
        listener?.onClick(this, which)
        dismiss()
    }

    /**
     * Truncates toward zero: at density 2.75, dp(20) is 55 and dp(1) is 2.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * A null strokeColor draws no border. Colours are hex strings parsed by Color.parseColor,
     * which throws on a malformed one.
     */
    private fun createRoundedBackground(radiusDp: Int, fillColor: String, strokeColor: String?): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(fillColor))
            cornerRadius = dp(radiusDp).toFloat()
            strokeColor?.let { setStroke(dp(1), Color.parseColor(it)) }
        }
    }

    private fun createTextView(text: CharSequence, textSize: Float, color: String, bold: Boolean, gravity: Int): TextView {
        return TextView(context).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(Color.parseColor(color))
            this.gravity = gravity
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    /**
     * Only text with at least one ClickableSpan gets LinkMovementMethod, so plain messages keep
     * normal touch handling. The transparent highlight hides the tap flash on links.
     */
    private fun TextView.applyLinkMovement(source: CharSequence) {
        val hasLinks = source is Spanned &&
            source.getSpans(0, source.length, ClickableSpan::class.java).isNotEmpty()
        movementMethod = if (hasLinks) LinkMovementMethod.getInstance() else null
        linksClickable = hasLinks
        highlightColor = Color.TRANSPARENT
    }

    /**
     * Gives full width and wrap-content height; the optional block adjusts margins.
     */
    private fun matchWrap(configure: (LinearLayout.LayoutParams.() -> Unit)? = null): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(-1, -2).apply { configure?.invoke(this) }
    }
}
