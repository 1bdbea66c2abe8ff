/*
 * Builds and shows a StyledDialog when a ProfileEditActivity field is clicked. Kind 0 lays out
 * year, month and day NumberPickers seeded from the stored birthday. Any other kind lists one
 * CheckBox per InterestTags entry. Nothing is saved here: confirmation goes to
 * DatePickerConfirmListener, which gets the three pickers, or to ProfileDialogClickListener, which
 * gets the checkboxes. Both also get the target view and layout.
 */
package app.profile

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.BirthdayUtils
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.profile.ProfileEditActivity
import java.util.Calendar

/** kind 0 opens the birthday picker, otherwise the interest tag picker. */
class ProfileFieldClickListener(
    val activity: ProfileEditActivity,
    val view: TextView,
    val layout: LinearLayout,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(clicked: View) {
        when (kind) {
            0 -> with(activity) {
                val currentValue = getFieldValue("birthday")
                // A missing or unparsable birthday seeds the pickers with 1995-01-01;
                // requireNotNull throws only if that literal itself fails to parse.
                val seed = BirthdayUtils.parseDate(currentValue) ?: requireNotNull(BirthdayUtils.parseDate("1995-01-01"))
                // Years run from 1900 up to the current calendar year.
                val yearPicker = createNumberPicker(1900, Calendar.getInstance().get(Calendar.YEAR), seed.get(Calendar.YEAR), "年")
                // Calendar.MONTH is zero-based, so adding 1 maps January to 1 on the 1 to 12
                // picker.
                val monthPicker = createNumberPicker(1, 12, seed.get(Calendar.MONTH) + 1, "月")
                // The day range is fixed from the pickers' values at creation. Later changes to
                // year or month reach PickerChangeListener (kind 0 for year, 1 for month), which
                // is handed the day picker with both others.
                val dayPicker = createNumberPicker(1, BirthdayUtils.daysInMonth(yearPicker.value, monthPicker.value), seed.get(Calendar.DAY_OF_MONTH), "日")
                yearPicker.setOnValueChangedListener(PickerChangeListener(dayPicker, yearPicker, monthPicker, 0))
                monthPicker.setOnValueChangedListener(PickerChangeListener(dayPicker, yearPicker, monthPicker, 1))
                val content = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    // Each column is 184dp converted to pixels. A width of 0 with weights 1.25,
                    // 0.9 and 0.9 splits the row so the year column is widest.
                    addView(yearPicker, LinearLayout.LayoutParams(0, (184f * resources.displayMetrics.density).toInt(), 1.25f))
                    addView(monthPicker, LinearLayout.LayoutParams(0, (184f * resources.displayMetrics.density).toInt(), 0.9f))
                    addView(dayPicker, LinearLayout.LayoutParams(0, (184f * resources.displayMetrics.density).toInt(), 0.9f))
                }
                StyledDialog(
                    this@with,
                    DialogSpec("选择生日", "上下滚动选择年月日", content, null, -1, null,
                        "确定", DatePickerConfirmListener(yearPicker, monthPicker, dayPicker, view, layout), "取消", null, true, true, null),
                ).show()
            }
            else -> with(activity) {
                val checkBoxes = InterestTags.tags.map { option ->
                    CheckBox(this@with).apply {
                        val label = option.label
                        val code = option.code
                        text = label
                        tag = code
                        // A box starts checked when its code is already in the activity's
                        // interests; the label is the visible text while the code rides in the
                        // view tag.
                        isChecked = interests.contains(code)
                        // 48dp minimum touch height, converted to pixels with the screen density.
                        minHeight = (48 * resources.displayMetrics.density).toInt()
                        textSize = 14f
                        setTextColor(Color.parseColor("#403744"))
                    }
                }
                val content = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    checkBoxes.forEach(::addView)
                }
                StyledDialog(
                    this@with,
                    DialogSpec("选择兴趣标签", "最多选择 6 项，展示在个人主页", content, null, -1, null,
                        "完成", ProfileDialogClickListener(checkBoxes, this@ProfileFieldClickListener.activity, view, layout, 0), "取消", null, true, true, null),
                ).show()
            }
        }
    }
}
