/*
 * Holds suspended state for SyncTarget.collectIds. On resume it stores the delivered value, sets
 * the sign bit of stateBits, and calls collectIds again with a null session and itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tasks

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CallContinuation(
    val owner: SyncTarget,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {
    var stateBits: Int = 0
    var resultValue: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.resultValue = result.value
        this.stateBits = this.stateBits or Int.MIN_VALUE
        return SyncTarget.collectIds(owner, null, this)
    }
}
