/*
 * Continuation wrapper that marks its coroutine as scoped and passes each result to the wrapped
 * continuation, either directly in resumeDirect or through its intercepted form in
 * resumeCancellable. For stack traces it adds no element of its own and reports the wrapped
 * continuation as its caller frame.
 */
package app.coroutines

import app.coroutine.AbstractScopedCoroutine
import app.coroutine.wrap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

open class ScopedContinuation<T>(@JvmField val continuation: Continuation<T>, context: CoroutineContext) :
    AbstractScopedCoroutine<T>(context, true), CoroutineStackFrame {
    final override val isScopedCoroutine: Boolean
        get() = true

    override fun resumeDirect(result: Any?) {
        continuation.resumeWith(result.wrap())
    }

    override fun resumeCancellable(result: Any?) {
        resumeWithIntercepted(result.wrap(), continuation.intercepted())
    }

    final override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null
}
