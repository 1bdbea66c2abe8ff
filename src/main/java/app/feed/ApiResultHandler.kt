package app.feed

import com.obdavio.qinghuan.network.ApiFailure

/** A typed callback of one API request: the data, or the failure. */
interface ApiResultHandler<T> {
    fun onSuccess(data: T)

    fun onFailure(failure: ApiFailure)
}
