package app.settings

/** A password is 6–20 characters without spaces or control characters. */
object PasswordRules {
    @JvmStatic
    fun isValid(password: String): Boolean =
        password.length in 6..20 && password.none { it.isWhitespace() || it.isISOControl() }
}
