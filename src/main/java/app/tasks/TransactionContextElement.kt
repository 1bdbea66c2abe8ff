package app.tasks

import kotlin.coroutines.CoroutineContext

/** Marks a coroutine context as running inside a database transaction. */
class TransactionContextElement : CoroutineContext.Element {
    override val key: CoroutineContext.Key<*>
        get() = Key

    companion object Key : CoroutineContext.Key<TransactionContextElement>
}
