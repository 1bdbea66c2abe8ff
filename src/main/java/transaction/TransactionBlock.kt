/*
 * Carries a block together with the database and the flags it runs under. run() casts the database
 * to ChatCacheDatabase and passes the block the connection that useConnection provides.
 */
package transaction

import app.tasks.SuspendDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import kotlin.coroutines.CoroutineContext

/** One block to run on a database connection, with or without a transaction. */
class TransactionBlock(
    @JvmField val context: CoroutineContext,
    @JvmField val db: SuspendDatabase,
    @JvmField val inTransaction: Boolean,
    @JvmField val readOnly: Boolean,
    @JvmField val block: Function1<*, *>,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) {
    /**
     * The block's parameter type is not checked, so it must accept whatever connection object
     * useConnection passes.
     */
    @Suppress("UNCHECKED_CAST")
    fun run(): Any? = (db as ChatCacheDatabase).useConnection(readOnly, inTransaction) { connection ->
        (block as Function1<Any?, Any?>).invoke(connection)
    }
}
