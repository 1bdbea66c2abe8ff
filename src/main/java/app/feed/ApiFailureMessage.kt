package app.feed

import com.obdavio.qinghuan.network.ApiResult

/** The text shown for a failed request. */
fun ApiResult.Failure.apiFailureMessage(): String = error.userMessage
