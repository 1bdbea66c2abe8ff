package app.social

/** The list SocialUserListActivity shows; its ordinal travels in the "mode" extra. */
enum class ListMode {
    FOLLOWING,
    FANS,
    VISITORS,
}
