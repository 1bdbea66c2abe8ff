package app.call2

import com.obdavio.qinghuan.network.RealtimeCall

/** Whether the owner can recover this call (see RealtimeCall.isRecoverableRealtimeCall). */
fun isRecoverableCall(ownerUserId: Long, call: RealtimeCall?): Boolean =
    call?.isRecoverableRealtimeCall(ownerUserId) == true
