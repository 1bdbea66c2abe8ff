package com.obdavio.qinghuan.network

/** A failed call as an exception, for Callback-style callers; message is the user message. */
class QinghuanApiException(val failure: ApiFailure) : Exception(failure.userMessage)
