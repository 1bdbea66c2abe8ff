package app.tasks

import android.os.IInterface

/**
 * The binder interface of the multi-instance invalidation service (R8 name): a client tells the
 * service which tables it changed.
 */
interface PasswordRules : IInterface {
    fun notifyTablesChanged(tables: Array<out String>, senderId: Int)

    companion object {
        const val DESCRIPTOR: String = "androidx.room.IMultiInstanceInvalidationService"
    }
}
