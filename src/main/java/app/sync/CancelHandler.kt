/*
 * Cancellation callback that acts on a semaphore-side object according to kind. Kind 0 unlocks the
 * core with a null owner. Kind 1 first clears the core's owner through ownerUpdater and then
 * unlocks, and any other kind calls release. The cause is ignored, and the continuation given to
 * the first constructor is not stored.
 */
package app.sync

internal class CancelHandler private constructor(
        private val kind: Int,
        private val target: SemaphoreBase
) : Function1<Throwable?, Unit> {

        constructor(core: SemaphoreCore, continuation: OwnedContinuation, kind: Int) : this(kind, core)

        constructor(semaphore: SemaphoreBase) : this(2, semaphore)

        override fun invoke(cause: Throwable?) {
                when (kind) {
                        0 -> (target as SemaphoreCore).unlock(null)
                        1 -> {
                                val core = target as SemaphoreCore
                                SemaphoreCore.ownerUpdater.set(core, null)
                                core.unlock(null)
                        }
                        else -> target.release()
                }
        }
}
