package app.auth

/** How the stored session was signed in; kept by name in AuthSession.loginMethod. */
enum class LoginMethod {
    VERIFICATION_CODE,
    PASSWORD,
    ONE_CLICK,
}
