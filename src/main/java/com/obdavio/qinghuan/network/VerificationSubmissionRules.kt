/*
 * Validates a submitted name and card number; the card check runs a pattern match, then a
 * calendar-date check, then a weighted mod-11 check character, stopping at the first failure.
 */
package com.obdavio.qinghuan.network

object VerificationSubmissionRules {
    private val namePattern = Regex("^[\\u3400-\\u9FFF\\uF900-\\uFAFF·]{2,30}$")
    private val cardPattern = Regex(
        "^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9X]$",
    )
    private val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private val checkCodes = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')

    fun validName(value: String): Boolean = namePattern.matches(value.trim())

    fun validIdCard(value: String): Boolean {
        // Whitespace is removed anywhere in the input and letters are uppercased, so a lowercase
        // final x still matches.
        val normalized = value.filterNot(Char::isWhitespace).uppercase()
        if (!cardPattern.matches(normalized)) return false
        val year = normalized.substring(6, 10).toIntOrNull() ?: return false
        val month = normalized.substring(10, 12).toIntOrNull() ?: return false
        val day = normalized.substring(12, 14).toIntOrNull() ?: return false
        if (!validDate(year, month, day)) return false
        // The pattern has already ensured the first 17 characters are digits; sum % 11 gives 0 to
        // 10, which picks the expected final character.
        val sum = weights.indices.sumOf { (normalized[it] - '0') * weights[it] }
        return checkCodes[sum % 11] == normalized[17]
    }

    private fun validDate(year: Int, month: Int, day: Int): Boolean {
        if (year !in 1800..2100 || month !in 1..12) return false
        // February has 29 days in leap years
        val leap = year % 400 == 0 || year % 4 == 0 && year % 100 != 0
        // Example: 1900 is divisible by 100 but not by 400, so February 29 of 1900 fails.
        val days = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        return day in 1..days[month - 1]
    }
}
