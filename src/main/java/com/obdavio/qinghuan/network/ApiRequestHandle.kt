/*
 * A single-method cancellable handle, plus a shared NONE instance.
 */
package com.obdavio.qinghuan.network

fun interface ApiRequestHandle {
    fun cancel()

    companion object {
        val NONE: ApiRequestHandle = CancelApiRequest()

        fun cancelNone() {}
    }
}
