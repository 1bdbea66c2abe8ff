package ui

import android.util.Log
import core.AppHolder

/** The application context for the system-service lookups, and where swallowed errors are reported. */
object ViewFinder {
    @JvmField
    val appContext: Any = AppHolder.application

    @JvmStatic
    fun report(error: Throwable) {
        Log.w("ViewFinder", error)
    }
}
