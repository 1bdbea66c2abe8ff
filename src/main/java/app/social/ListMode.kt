package app.social

/** The list SocialUserListActivity shows; its ordinal travels in the "mode" extra, its label heads the screen. */
enum class ListMode(val label: String) {
    FOLLOWING("关注"),
    FANS("粉丝"),
    VISITORS("访客"),
}
