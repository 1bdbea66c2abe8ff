/*
 * Pairs the fatal handler with the terminal callback run by CallServiceRegistry.reportTerminal.
 */
package app.call2

import feed.ApiResultHandler

data class CallServiceCallbacks(
    val onFatal: ApiResultHandler,
    val onTerminal: CallFailureCallback,
) {
    override fun toString(): String =
        "RealtimeCallServiceCallbacks(onFatal=$onFatal, onTerminal=$onTerminal)"
}
