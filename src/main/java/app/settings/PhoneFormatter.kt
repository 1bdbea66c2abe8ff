package app.settings

/** Masks a mobile number for display: 13812345678 → 138****5678; anything shorter than 7 stays as is. */
object PhoneFormatter {
    @JvmStatic
    fun mask(mobile: String): String {
        val value = mobile.trim()
        if (value.length < 7) return value
        return value.take(3) + "*".repeat(value.length - 7) + value.takeLast(4)
    }
}
