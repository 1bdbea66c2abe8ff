package account

/** The screen the launcher sends the user to. */
enum class EntryRoute {
    LOGIN,
    PROFILE_SETUP,
    MAIN,
}
