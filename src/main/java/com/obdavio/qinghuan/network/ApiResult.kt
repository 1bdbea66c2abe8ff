/*
 * Holds an outcome as either a Success value or an ApiFailure.
 */
package com.obdavio.qinghuan.network

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    /**
     * Extending ApiResult<Nothing> lets one Failure fit any ApiResult<T>.
     */
    data class Failure(val error: ApiFailure) : ApiResult<Nothing>()
}
