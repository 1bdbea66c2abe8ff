package entrystore

/** One [EntryStore] entry; keys sort by [sortKey], largest first. */
class StoreEntry(
    @JvmField val sortKey: Long,
)
