package app.tasks

import kotlin.coroutines.CoroutineContext

/** Base of the app's databases: the settings com.bumptech.glide.c_2.u checks before running a block. */
abstract class SuspendDatabase {
    /** Whether blocks may run on the main thread. */
    @JvmField
    var allowMainThreadQueries: Boolean = false

    /** The coroutine context of the transaction running on this thread, if any. */
    @JvmField
    val transactionContext: ThreadLocal<CoroutineContext?> = ThreadLocal()

    /** Whether the database runs over a support open helper; this app's run over their own connection. */
    open fun inCompatibilityMode(): Boolean = false

    open fun inTransaction(): Boolean = false
}
