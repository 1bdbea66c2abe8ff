/*
 * Resume state for SyncTarget.refresh. invokeSuspend records the delivered value in resultValue,
 * marks stateBits with the sign bit, and re-enters refresh with itself; session can hold a
 * DataSession across the suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tasks

import kotlin.coroutines.jvm.internal.ContinuationImpl
import connection.SessionHandle as DataSession

internal class ObserveContinuation(
    val owner: SyncTarget,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var stateBits: Int = 0
    var resultValue: Any? = null
    var session: DataSession? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.resultValue = result.value
        this.stateBits = this.stateBits or Int.MIN_VALUE
        return SyncTarget.refresh(owner, this)
    }
}
