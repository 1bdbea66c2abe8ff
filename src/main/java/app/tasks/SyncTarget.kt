package app.tasks

import connection.SessionHandle
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Finds which tracked tables changed (R8 name of Room's trigger-based invalidation tracker): the
 * triggers flag changed tables in room_table_modification_log; a refresh reads and resets those
 * flags in an immediate transaction and hands the table ids to [onInvalidated].
 *
 * [useConnection] lends a writable connection to a block, as the database's connection manager
 * does.
 */
class SyncTarget(
    private val useConnection: suspend (suspend (Gateway) -> Any?) -> Any?,
    private val onInvalidated: (Set<Int>) -> Unit,
) {
    private suspend fun queryAndReset(session: SessionHandle): Set<Int> {
        @Suppress("UNCHECKED_CAST")
        val tableIds = session.submitRequest(SELECT_UPDATED_TABLES_SQL, MultiCaseFunction(1)) as Set<Int>
        if (tableIds.isNotEmpty()) session.submitRequest(RESET_UPDATED_TABLES_SQL, MultiCaseFunction(0))
        return tableIds
    }

    private suspend fun refreshNow(): Set<Int> {
        @Suppress("UNCHECKED_CAST")
        val tableIds = useConnection { gateway -> QueryLambda(this, 1)(gateway) } as Set<Int>
        if (tableIds.isNotEmpty()) onInvalidated(tableIds)
        return tableIds
    }

    companion object {
        const val SELECT_UPDATED_TABLES_SQL = "SELECT * FROM room_table_modification_log WHERE invalidated = 1"
        const val RESET_UPDATED_TABLES_SQL = "UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1"

        /** Reads and resets the changed table ids through [session], resuming [continuation] with them. */
        @JvmStatic
        fun collectIds(owner: SyncTarget, session: SessionHandle?, continuation: Continuation<Any>): Any? {
            val connection = requireNotNull(session)
            val block: suspend () -> Any = { owner.queryAndReset(connection) }
            return block.startCoroutineUninterceptedOrReturn(continuation)
        }

        /** Checks the changed tables now and notifies them, resuming [continuation] with their ids. */
        @JvmStatic
        fun refresh(owner: SyncTarget, continuation: Continuation<Any>): Any? {
            val block: suspend () -> Any = { owner.refreshNow() }
            return block.startCoroutineUninterceptedOrReturn(continuation)
        }
    }
}
