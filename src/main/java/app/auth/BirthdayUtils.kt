package app.auth

import app.profile.DateParts
import java.util.Calendar

/** Birthdays as "YYYY-MM-DD" strings: parsing, month lengths and the 18-year age check. */
object BirthdayUtils {
    @JvmField
    val DATE_REGEX = Regex("(\\d{4})-(\\d{2})-(\\d{2})")

    /** The date as a Calendar, or null when the text is not a real date in that form. */
    @JvmStatic
    fun parse(value: String?): Calendar? {
        val match = DATE_REGEX.matchEntire(value?.trim().orEmpty()) ?: return null
        val (year, month, day) = match.destructured
        val y = year.toInt()
        val m = month.toInt()
        val d = day.toInt()
        if (m !in 1..12 || d !in 1..daysInMonth(y, m)) return null
        return Calendar.getInstance().apply {
            clear()
            set(y, m - 1, d)
        }
    }

    @JvmStatic
    fun parseDate(value: String?): Calendar? = parse(value)

    @JvmStatic
    fun parseBirthday(value: String?): Calendar? = parse(value)

    /** Days in month (1–12) of year. */
    @JvmStatic
    fun daysInMonth(year: Int, month: Int): Int =
        Calendar.getInstance().apply {
            clear()
            set(year, (month - 1).coerceIn(0, 11), 1)
        }.getActualMaximum(Calendar.DAY_OF_MONTH)

    /** True when the birthday parses, is not in the future, and is at least 18 years before now. */
    @JvmStatic
    fun isAdult(nowMillis: Long, birthday: String?): Boolean {
        val born = parse(birthday) ?: return false
        val now = Calendar.getInstance().apply { timeInMillis = nowMillis }
        // The 18th birthday against today, compared by year, month and day.
        return DateParts(born.get(Calendar.YEAR) + 18, born.get(Calendar.MONTH) + 1, born.get(Calendar.DAY_OF_MONTH)) <=
            DateParts(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
    }

    @JvmStatic
    fun isOldEnough(nowMillis: Long, birthday: String?): Boolean = isAdult(nowMillis, birthday)
}
