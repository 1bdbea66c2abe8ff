package app.call2

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCallMutation

/** Receives the answer to a realtime call request (accept, reject, finish, cancel). */
interface RealtimeCallback : (ApiResult<RealtimeCallMutation>) -> Unit
