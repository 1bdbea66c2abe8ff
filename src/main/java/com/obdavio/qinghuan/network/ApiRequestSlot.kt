/*
 * Tracks at most one in-flight request using a generation counter under one lock. begin cancels
 * any stored handle and returns a new generation, and attach stores a handle only if that
 * generation is still current. complete and cancel clear the slot and advance the generation, so
 * late callbacks see isCurrent as false.
 */
package com.obdavio.qinghuan.network

class ApiRequestSlot {
    private val lock = Any()
    private var generation: Long = 0L
    private var handle: ApiRequestHandle? = null

    fun begin(): Long {
        val (previous, current) = synchronized(lock) {
            val previous = handle
            handle = null
            generation += 1L
            previous to generation
        }
        // The old handle is cancelled after the lock is released, so a handle's cancel never runs
        // while the lock is held.
        previous?.cancel()
        return current
    }

    fun attach(
        requestGeneration: Long,
        requestHandle: ApiRequestHandle
    ) {
        // A request from an outdated generation is cancelled instead of being stored.
        val cancelImmediately = synchronized(lock) {
            if (generation != requestGeneration) {
                true
            } else {
                handle = requestHandle
                false
            }
        }
        if (cancelImmediately) {
            requestHandle.cancel()
        }
    }

    fun cancel(): Boolean {
        val previous = synchronized(lock) {
            val previous = handle
            handle = null
            generation += 1L
            previous
        }
        previous?.cancel()
        // True only when a stored handle existed, even though the generation advances either way.
        return previous != null
    }

    /**
     * A stale caller is rejected. For example, begin returns 3 and cancel moves to 4, so
     * complete(3) returns false and changes nothing.
     */
    fun complete(requestGeneration: Long): Boolean = synchronized(lock) {
        if (generation != requestGeneration) {
            false
        } else {
            handle = null
            generation += 1L
            true
        }
    }

    fun isCurrent(requestGeneration: Long): Boolean = synchronized(lock) {
        generation == requestGeneration
    }
}
