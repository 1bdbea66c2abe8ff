/*
 * Fold step that keeps the first ContextStateElement seen; the starting accumulator must be null
 * or such an element.
 */
package app.coroutines

import app.coroutine.ContextStateElement
import kotlin.coroutines.CoroutineContext

object FindThreadElement : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(last: Any?, element: CoroutineContext.Element): Any? {
        last as ContextStateElement? ?: return element as? ContextStateElement
        return last
    }
}
