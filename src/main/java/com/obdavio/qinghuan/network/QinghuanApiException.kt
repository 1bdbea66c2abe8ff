package com.obdavio.qinghuan.network

/**
 * A failed API call as a Throwable, for callers that take exceptions; message is the failure's
 * userMessage.
 */
class QinghuanApiException(val failure: ApiFailure) : Exception(failure.userMessage)
