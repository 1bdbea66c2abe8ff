package app.coroutine

import kotlin.coroutines.CoroutineContext

/**
 * A context element with state bound to the thread that runs the coroutine: updateContext installs
 * it and returns the previous state, restoreContext puts that back.
 */
interface ContextStateElement : CoroutineContext.Element {
    fun updateContext(context: CoroutineContext): Any?

    fun restoreContext(context: CoroutineContext, oldState: Any?)
}
