/*
 * Handles a tap in a single-choice group of TextViews in SafetyCenterActivity: mode 0 styles
 * report-reason rows with a trailing check icon, and any other mode styles feedback-type chips.
 * All listeners in a group share one Ref.ObjectRef that holds the selected value. Each click
 * writes that value and restyles every view in the group, which moves the highlight away from the
 * old choice. The views must be in the same order as SafetyCategories.reportReasons or
 * feedbackTypes, because the label for each view is looked up by index; more views than labels
 * throws IndexOutOfBoundsException.
 */
package app.callbacks

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ChoiceClickListener(
    private val selectedRef: Ref.ObjectRef<String>,
    private val value: String,
    private val host: SafetyCenterActivity,
    private val views: ArrayList<TextView>,
    private val mode: Int,
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The pending request is reset only when the choice actually changes; tapping the
                // current choice again keeps it.
                if (selectedRef.element != value) {
                    host.resetRequest()
                }
                selectedRef.element = value
                for ((index, check) in views.withIndex()) {
                    val title = SafetyCategories.reportReasons[index]
                    val selected = title == selectedRef.element
                    // The row text is rewritten from the reasons list each time, so the labels
                    // follow the list order and not any text set earlier.
                    check.text = title
                    check.setTextColor(Color.parseColor(if (selected) "#D92F79" else "#403744"))
                    check.setTypeface(check.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                    check.setBackgroundResource(
                        if (selected) {
                            com.obdavio.qinghuan.R.drawable.profile_quick_background
                        } else {
                            com.obdavio.qinghuan.R.drawable.dynamic_more_background
                        },
                    )
                    // Only the end (trailing) drawable is set. It is a pink check when selected
                    // and an empty radio icon otherwise.
                    check.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        if (selected) {
                            com.obdavio.qinghuan.R.drawable.ic_ph_check_circle_pink
                        } else {
                            com.obdavio.qinghuan.R.drawable.wallet_radio_unselected
                        },
                        0,
                    )
                    // This padding puts 6dp between the text and the trailing icon.
                    check.compoundDrawablePadding = host.dp(6)
                }
                return
            }

            else -> {
                if (selectedRef.element != value) {
                    host.resetRequest()
                }
                selectedRef.element = value
                for ((index, check) in views.withIndex()) {
                    // Chips are matched to feedbackTypes by position, and only their colour,
                    // weight and background change; their text is left as it is.
                    val selected = SafetyCategories.feedbackTypes[index] == selectedRef.element
                    check.setTextColor(Color.parseColor(if (selected) "#FFFFFF" else "#5F5664"))
                    check.setTypeface(check.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                    check.setBackgroundResource(if (selected) com.obdavio.qinghuan.R.drawable.encounter_greet_background else com.obdavio.qinghuan.R.drawable.dynamic_more_background)
                }
                return
            }
        }
    }
}
