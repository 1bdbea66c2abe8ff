/*
 * Writes the three wheel values as a zero-padded yyyy-MM-dd string when the dialog is confirmed,
 * so a month of 3 becomes 03.
 */
package app.profile

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

/**
 * 三列日期滚轮选择器确认监听器（用于生日字段）。
 *
 * 把选中的年/月/日格式化为 yyyy-MM-dd，写回显示控件的 tag 与文本。
 */
class DatePickerConfirmListener(
    @JvmField val year: NumberPicker,
    @JvmField val month: NumberPicker,
    @JvmField val day: NumberPicker,
    @JvmField val value: TextView,
    @JvmField val content: LinearLayout,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val result = "%04d-%02d-%02d".format(year.value, month.value, day.value)
        // The tag holds the plain string and the text adds a trailing arrow.
        value.tag = result
        value.text = "$result  \u203a"
        // The birthday row's spoken description is updated to match.
        content.contentDescription = "生日，$result，上下滚动选择"
    }
}
