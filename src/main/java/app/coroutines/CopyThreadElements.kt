/*
 * Fold step that applies the buffer's state to each ContextStateElement, storing the returned old
 * state and the element side by side at the buffer's index before advancing it.
 */
package app.coroutines

import app.coroutine.ContextStateElement
import kotlin.coroutines.CoroutineContext

object CopyThreadElements : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(buffer: Any?, element: CoroutineContext.Element): Any? {
        buffer as ThreadStateBuffer
        if (element is ContextStateElement) {
            val oldState = element.updateContext(buffer.state)
            buffer.values[buffer.index] = oldState
            buffer.elements[buffer.index] = element
            buffer.index++
        }
        return buffer
    }
}
