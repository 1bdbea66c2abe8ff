package app.settings

/** Checks on what the user types into the account security forms. */
object InputValidator {
    /** A mainland mobile number: 11 digits starting with 1 and 3–9. */
    @JvmField
    val mobilePattern = Regex("1[3-9][0-9]{9}")

    private val codePattern = Regex("[0-9]{6}")

    @JvmStatic
    fun isValidCode(code: String?): Boolean = code != null && codePattern.matches(code.trim())
}
