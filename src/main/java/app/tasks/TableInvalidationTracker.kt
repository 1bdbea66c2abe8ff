package app.tasks

import java.util.concurrent.locks.ReentrantLock

/**
 * Table-change observers, keyed by their owner; ReferenceAdapter kind 1 copies them under [lock]
 * and tells each the invalidated table ids.
 */
class TableInvalidationTracker {
    val lock = ReentrantLock()
    val observers = LinkedHashMap<Any, Observer>()

    fun interface Observer {
        fun onInvalidated(tableIds: Set<Int>)
    }
}
