package app.sync

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A counting semaphore: [release] hands back one permit. */
open class SemaphoreBase(permits: Int) {
    @JvmField protected val permits = Semaphore(permits)

    fun tryAcquire(): Boolean = permits.tryAcquire()

    open fun release() = permits.release()
}

/** A mutex over a one-permit semaphore that remembers who holds it. */
class SemaphoreCore(locked: Boolean) : SemaphoreBase(if (locked) 0 else 1) {
    @Volatile
    @JvmField var owner: Any? = null

    /** Releases the lock; an [owner] other than null must be the one that holds it. */
    fun unlock(owner: Any?) {
        check(owner == null || this.owner == null || this.owner === owner) {
            "This mutex is locked by ${this.owner}, but $owner is expected"
        }
        ownerUpdater.set(this, null)
        release()
    }

    companion object {
        @JvmField
        val ownerUpdater: AtomicReferenceFieldUpdater<SemaphoreCore, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SemaphoreCore::class.java, Any::class.java, "owner")
    }
}

/** A waiter for the mutex together with the owner it will lock for. */
class OwnedContinuation(
    @JvmField val continuation: kotlin.coroutines.Continuation<Unit>,
    @JvmField val owner: Any?,
)

/** One segment of waiting cells of a semaphore queue; [id] numbers it, [prev] links back. */
class SemaphoreSegment(
    @JvmField val id: Long,
    @JvmField val prev: SemaphoreSegment?,
    pointers: Int,
) {
    @JvmField val cells = AtomicReferenceArray<Any?>(SemaphoreSegments.segmentSize)
}

object SemaphoreSegments {
    /** Cells per segment. */
    @JvmField val segmentSize: Int = 16
}
