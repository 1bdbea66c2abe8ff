package app.settings

/** The account and security screen's pages; the name travels in the "mode" extra. */
enum class AccountSecurityMode { OVERVIEW, MOBILE, PASSWORD, DEVICES, DELETE }
