/*
 * Fold step counting ContextStateElements: starting at 0, one match yields the element itself, and
 * a second match then yields 2.
 */
package app.coroutines

import app.coroutine.ContextStateElement
import kotlin.coroutines.CoroutineContext

object CountElements : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(count: Any?, element: CoroutineContext.Element): Any? {
        if (element !is ContextStateElement) return count
        val current = count as? Int ?: 1
        return if (current == 0) element else current + 1
    }
}
