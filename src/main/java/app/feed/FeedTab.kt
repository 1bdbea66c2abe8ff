package app.feed

/** The dynamic tab's two feeds. */
enum class FeedTab { FOLLOWING, SQUARE }
