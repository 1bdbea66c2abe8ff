package app.auth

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
        if (born.after(now)) return false
        val adult = (born.clone() as Calendar).apply { add(Calendar.YEAR, 18) }
        return !adult.after(now)
    }

    @JvmStatic
    fun isOldEnough(nowMillis: Long, birthday: String?): Boolean = isAdult(nowMillis, birthday)
}
