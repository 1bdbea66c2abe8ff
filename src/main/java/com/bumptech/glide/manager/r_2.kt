package com.bumptech.glide.manager

import com.obdavio.qinghuan.network.ApiRequestHandle

/**
 * The app's holder of one running request (kind 2: the pending-call recovery query): a request
 * handed in after cancel() is cancelled at once.
 */
class r_2(private val kind: Int) : ApiRequestHandle {
    private var handle: ApiRequestHandle? = null
    private var cancelled = false

    @Synchronized
    fun a(requestHandle: ApiRequestHandle) {
        if (cancelled) requestHandle.cancel() else handle = requestHandle
    }

    override fun cancel() {
        val running = synchronized(this) {
            cancelled = true
            handle.also { handle = null }
        }
        running?.cancel()
    }
}
