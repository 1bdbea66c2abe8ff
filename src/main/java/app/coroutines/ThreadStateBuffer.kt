package app.coroutines

import app.coroutine.ContextStateElement
import kotlin.coroutines.CoroutineContext

/** The previous states of a context's thread-bound elements, in fold order, for restoring them. */
class ThreadStateBuffer(val state: CoroutineContext, size: Int) {
    val values = arrayOfNulls<Any?>(size)
    val elements = arrayOfNulls<ContextStateElement>(size)
    var index = 0
}
