package app.feed

import com.obdavio.qinghuan.network.ApiFailure

/** The outcome a home-screen load hands to its screen: a value or the failure to show. */
sealed class AppResult<out T> {
    data class Success<T>(val value: T) : AppResult<T>()
    data class Failure(val error: ApiFailure) : AppResult<Nothing>()
}
