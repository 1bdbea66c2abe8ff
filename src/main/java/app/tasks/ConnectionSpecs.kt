package app.tasks

import android.os.IInterface

/** The callback a client registers with the invalidation service (R8 name). */
interface ConnectionSpecs : IInterface {
    fun onInvalidated(tables: Array<out String>)

    companion object {
        const val DESCRIPTOR: String = "androidx.room.IMultiInstanceInvalidationCallback"
    }
}
