/*
 * Holds one value that callers read directly and replace through compare-and-set on a shared field
 * updater.
 */
package state

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A value swapped atomically; [VALUE] reads it, compareAndSet replaces it. */
class AtomicState(initial: Any?) {
    /**
     * AtomicReferenceFieldUpdater requires its target field to be volatile.
     */
    @Volatile
    @JvmField
    var value: Any? = initial

    /**
     * The comparison is by reference identity, and on false the value is left unchanged.
     */
    fun compareAndSet(expected: Any?, update: Any?): Boolean = VALUE.compareAndSet(this, expected, update)

    companion object {
        @JvmField
        val VALUE: AtomicReferenceFieldUpdater<AtomicState, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, Any::class.java, "value")
    }
}
