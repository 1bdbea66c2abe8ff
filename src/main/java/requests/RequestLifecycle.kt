package requests

import http.AccostCallback
import http.RequestKey

/** Sends a request by GET or POST, its outcome going to the callback. */
interface RequestLifecycle {
    fun get(request: RequestKey, callback: AccostCallback)

    fun post(request: RequestKey, callback: AccostCallback)
}
