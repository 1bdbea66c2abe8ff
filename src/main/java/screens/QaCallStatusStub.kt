package screens

import com.obdavio.qinghuan.network.RealtimeCall

/**
 * The QA route's local call-status answers (the QA route never contacts the server): calls queued
 * by a QA run and how many status requests were answered.
 */
object QaCallStatusStub {
    val lock = Any()
    var requestCount = 0
    val queuedCalls: MutableList<RealtimeCall> = ArrayList()
    var maxDeliveries = 3
}
