/*
 * Checks and formats simple settings values.
 */
package app.settings

internal object SettingsValidator {
    val filterNames = listOf(
        "原图", "浪漫", "清新",
        "唯美", "粉嫩", "怀旧", "清凉", "蓝调", "日系",
        "初恋", "蜜桃粉", "奶茶", "黑猫", "黑白", "冷酷",
        "恋爱"
    )

    /**
     * Trims the text, then requires 1 to 40 code points and no control character below 0x20 or
     * DEL. So "  a  " passes and "a\tb" fails.
     */
    fun isValidText(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.isNotEmpty() &&
            trimmed.codePointCount(0, trimmed.length) <= 40 &&
            trimmed.none { it.code < 0x20 || it.code == 0x7F }
    }

    fun isValidRange(value: Int): Boolean = value in 3..60
    /**
     * Needs a non-negative value in a non-empty list with no duplicates. For example, 2 with [1,
     * 2, 3] is true, but 2 with [2, 2] is false.
     */
    @JvmStatic
    fun isValidChoice(value: Int, allowed: List<Int>): Boolean =
        value >= 0 && allowed.isNotEmpty() && allowed.distinct().size == allowed.size && value in allowed

    @JvmStatic
    fun allPositiveIntegers(values: Set<String>): Boolean =
        values.size <= 100 && values.all { it.matches(Regex("[1-9][0-9]*")) }

    /**
     * Clamps to 0..60, so 75 gives "00:60" and 5 gives "00:05".
     */
    fun formatSeconds(seconds: Int): String =
        String.format("00:%02d", seconds.coerceIn(0, 60))
}
