package app.auth

/** How CredentialLoginActivity signs in: with the password or with an SMS code. */
enum class LoginMode {
    PASSWORD,
    CODE,
}
