package sollatix

/** The recommendation feeds: everyone, or featured (goddess/god) people. key names the cache slot. */
enum class CallRouteKind(val key: String) {
    ALL("all"),
    FEATURED("featured")
}
