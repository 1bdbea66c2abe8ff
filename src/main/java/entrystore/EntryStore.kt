package entrystore

import java.util.concurrent.ConcurrentHashMap

/** Entries by key; readers order the keys by each entry's [StoreEntry.sortKey]. */
class EntryStore {
    @JvmField
    val entries = ConcurrentHashMap<String, StoreEntry>()
}
