/*
 * A dialog button handler whose constructor slots are reinterpreted by mode. Mode 0 reads a list
 * of interest check boxes for ProfileEditActivity; any other mode reads three NumberPickers for
 * ProfileSetupActivity's birthday. The casts are unchecked, so a caller must pass the matching
 * types in the matching slot order, or onClick throws a ClassCastException.
 */
package app.profile

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity

class ProfileDialogClickListener(
    private val data: Any?,
    private val target: KeyEvent.Callback,
    private val view: View,
    private val layout: LinearLayout,
    private val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val boxes = data as List<CheckBox>
                val activity = target as ProfileEditActivity
                val interestValue = view as TextView
                val root = layout
                // Only checked boxes whose tag is a String contribute; other checked boxes are
                // dropped silently.
                val selected = boxes.filter { it.isChecked }.mapNotNull { it.tag as? String }
                // With more than six selected, activity.interests stays unchanged and only the
                // error dialog appears.
                if (selected.size > 6) {
                    activity.showErrorDialog("兴趣标签最多选择 6 项")
                } else {
                    // linkedSetOf keeps the check-box order and drops duplicate tags.
                    activity.interests = selected.toCollection(linkedSetOf())
                    val label = "兴趣标签"
                    interestValue.text = if (activity.interests.isEmpty()) {
                        "未设置  ›"
                    } else {
                        activity.interests.joinToString("、") + "  ›"
                    }
                    // The accessibility description is the label plus the joined tags, or the
                    // placeholder when none are selected.
                    root.contentDescription = label + "，" + activity.interests.joinToString("、").ifBlank { "未设置" }
                }
            }
            else -> {
                val activity = data as ProfileSetupActivity
                val year = target as NumberPicker
                val month = view as NumberPicker
                val day = layout as NumberPicker
                // Builds a zero-padded date, e.g. year 1995, month 3, day 7 becomes 1995-03-07.
                activity.birthday = String.format("%04d-%02d-%02d", year.value, month.value, day.value)
                val birthday = activity.binding.birthdayValue
                birthday.text = activity.birthday.ifBlank { "请选择生日" }
            }
        }
    }
}
