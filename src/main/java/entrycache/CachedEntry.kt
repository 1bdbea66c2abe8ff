package entrycache

/** A cached entry; keys sort by [sortKey], largest first. */
class CachedEntry(
    @JvmField val sortKey: Long,
)
