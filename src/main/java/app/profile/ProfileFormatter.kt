package app.profile

import java.util.Calendar

/** Profile facts as the profile screens show them. */
object ProfileFormatter {
    private val datePattern = Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})")

    /** Age in whole years from a yyyy-MM-dd birthday; null when blank, malformed or in the future. */
    @JvmStatic
    fun ageFrom(birthday: String?): Int? {
        val match = datePattern.matchEntire(birthday?.trim().orEmpty()) ?: return null
        val (year, month, day) = match.destructured
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - year.toInt()
        val thisMonth = today.get(Calendar.MONTH) + 1
        if (thisMonth < month.toInt() || (thisMonth == month.toInt() && today.get(Calendar.DAY_OF_MONTH) < day.toInt())) age--
        return age.takeIf { it in 0..150 }
    }

    @JvmStatic
    fun ageOf(birthday: String?): Int? = ageFrom(birthday)

    @JvmStatic
    fun hometownLabel(hometown: String?): String = hometown?.trim().orEmpty().ifBlank { "家乡未设置" }

    @JvmStatic
    fun formatCity(hometown: String?): String = hometown?.trim().orEmpty()
}
