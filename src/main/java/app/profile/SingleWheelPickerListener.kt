/*
 * Opens a dialog with one NumberPicker over rawValues when a profile field is tapped. The wheel
 * shows each value formatted with suffix and starts on the field's current value. On confirm,
 * DialogActionListener gets a ResultCallback built from the value view, activity, suffix, content
 * and label, together with rawValues and the picker.
 */
package app.profile

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import app.feed.DialogActionListener
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import callbacks.ResultCallback
import com.obdavio.qinghuan.profile.ProfileEditActivity

/**
 * 单列滚轮选择器的点击监听器。
 *
 * 点击后弹出数字滚轮对话框，供用户从候选值中选择一项。
 */
class SingleWheelPickerListener(
    @JvmField val activity: ProfileEditActivity,
    @JvmField val label: String,
    @JvmField val rawValues: List<String>,
    @JvmField val key: String,
    @JvmField val suffix: String,
    @JvmField val value: TextView,
    @JvmField val content: LinearLayout,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val current = activity.getFieldValue(key)
        val callback = ResultCallback(value, activity, suffix, content, label)
        val picker = NumberPicker(activity).apply {
            minValue = 0
            maxValue = rawValues.lastIndex
            displayedValues = rawValues.map { rawValue -> ProfileEditActivity.formatChoiceValue(rawValue, suffix) }.toTypedArray()
            // Matches current against the raw values; with A, B, C a current value of B selects 1,
            // and a value not in the list selects 0.
            this.value = rawValues.indexOf(current).takeIf { it >= 0 } ?: 0
            // The wheel stops at both ends instead of wrapping around.
            wrapSelectorWheel = false
            // Blocks focus on the inner edit field, so a value is scrolled to rather than typed.
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            contentDescription = "$label 选择器"
        }
        val title = "选择$label"
        val pickerContainer = FrameLayout(activity).apply {
            // Padding of 24dp and a wheel height of 184dp are scaled by density; at 2.0 they
            // become 48 and 368 pixels.
            setPadding((24 * activity.resources.displayMetrics.density).toInt(), 0, (24 * activity.resources.displayMetrics.density).toInt(), 0)
            addView(picker, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (184 * activity.resources.displayMetrics.density).toInt()))
        }
        StyledDialog(activity, DialogSpec(title, "上下滚动选择", pickerContainer, null, -1, null, "确定", DialogActionListener(callback, rawValues, picker, 1), "取消", null, true, true, null)).show()
    }
}
