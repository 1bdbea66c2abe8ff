package app.feed

/** The home tab's people filter: everyone or only goddesses/gods. */
enum class LocalCallState { ALL, GODDESS }
