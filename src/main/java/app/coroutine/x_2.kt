package app.coroutine

import kotlin.coroutines.CoroutineContext

/** The context key of the uncaught-exception handler element ([y_2]); [a] is its one instance. */
class x_2 private constructor() : CoroutineContext.Key<y_2> {
    companion object {
        @JvmField
        val a = x_2()
    }
}
