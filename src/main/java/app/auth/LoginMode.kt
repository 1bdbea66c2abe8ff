package app.auth

/** The credential sign-in method shown on the credential login screen. */
enum class LoginMode {
    CODE,
    PASSWORD,
}
