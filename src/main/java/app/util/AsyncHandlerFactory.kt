package app.util

import android.os.Handler
import android.os.Looper

/** Handlers whose messages are not held back by the looper's sync barriers (API 28+). */
object AsyncHandlerFactory {
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
