/*
 * Resumes a dispatched task's continuation with the outcome stored in its state: an exceptional
 * state becomes Result.failure, anything else Result.success. When undispatched, the continuation
 * runs in the current frame, with the thread context installed around the call and restored
 * afterwards.
 */
package app.coroutine

import app.coroutine.internal.DispatchedContinuation
import app.coroutines.ThreadContext
import kotlin.coroutines.Continuation

fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, undispatched: Boolean) {
    val state = DispatchedTask.stateUpdater.get(this)
    val exception = getExceptionalResult(state)
    val result: Result<T> = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult(state))
    if (undispatched) {
        // Resume in the current frame, switching the thread context around the call
        val dispatched = delegate as DispatchedContinuation<T>
        val continuation = dispatched.continuation
        val countOrElement = dispatched.countOrElement
        val context = continuation.context
        val oldValue = ThreadContext.updateThreadContext(context, countOrElement)
        // A completion record is set up only when updateThreadContext actually changed thread
        // elements.
        val undispatchedCompletion = if (oldValue !== ThreadContext.NO_THREAD_ELEMENTS) {
            CoroutineContexts.updateUndispatchedCompletion(continuation, context, oldValue)
        } else {
            null
        }
        try {
            dispatched.continuation.resumeWith(result)
        } finally {
            // Restoring is skipped only when a completion exists and clearThreadContext returns
            // false, leaving that record to restore later.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                ThreadContext.restoreThreadContext(context, oldValue)
            }
        }
        return
    }
    delegate.resumeWith(result)
}
