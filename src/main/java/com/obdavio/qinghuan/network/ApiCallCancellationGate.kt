package com.obdavio.qinghuan.network

class ApiCallCancellationGate {
    private val lock = Any()
    private var cancelled = false

    /**
     * Runs the action under the lock unless the gate was cancelled, so an action
     * never overlaps or follows a cancellation.
     */
    fun runIfActive(action: () -> Unit): Boolean = synchronized(lock) {
        if (cancelled) return@synchronized false
        action()
        true
    }

    /**
     * Waits for any running action to finish; afterwards runIfActive always returns false.
     */
    fun cancel() = synchronized(lock) {
        cancelled = true
    }
}
