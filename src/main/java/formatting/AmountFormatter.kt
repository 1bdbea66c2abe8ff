package formatting

/** Profile fact values as the profile shows them: blank as "未填写", numbers with their unit. */
object AmountFormatter {
    @JvmStatic
    fun factValue(value: String): String = value.trim().ifBlank { "未填写" }

    /** "170" with "cm" gives "170cm"; a value that already carries the unit is kept. */
    @JvmStatic
    fun factValueWithUnit(value: String, unit: String): String {
        val text = value.trim()
        if (text.isBlank()) return "未填写"
        return if (text.endsWith(unit, ignoreCase = true)) text else text + unit
    }
}
