package com.obdavio.qinghuan.network

/** kotlin.Result-style access to an ApiResult: the failure is handed on as a QinghuanApiException. */
inline fun <T> ApiResult<T>.onSuccess(action: (T) -> Unit): ApiResult<T> {
    if (this is ApiResult.Success) action(value)
    return this
}

inline fun <T> ApiResult<T>.onFailure(action: (QinghuanApiException) -> Unit): ApiResult<T> {
    if (this is ApiResult.Failure) action(QinghuanApiException(error))
    return this
}

val ApiResult<*>.isSuccess: Boolean
    get() = this is ApiResult.Success
