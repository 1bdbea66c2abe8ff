/*
 * When invoked, unlocks core with the owner captured at construction and ignores the cause.
 */
package app.sync

internal class ValueCancelHandler(
        private val core: SemaphoreCore,
        private val owner: Any?
) : Function1<Throwable?, Unit> {
        override fun invoke(cause: Throwable?) {
                core.unlock(owner)
        }
}
