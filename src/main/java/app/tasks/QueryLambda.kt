/*
 * Runs a SyncTarget id query. Mode 0 treats the argument as a SessionHandle and calls collectIds
 * on it directly. Any other mode treats the argument as a Gateway and runs the same session query
 * inside its fetch.
 */
package app.tasks

import android.database.SQLException
import connection.SessionHandle
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class QueryLambda(
    val owner: SyncTarget,
    val mode: Int,
) {
    suspend operator fun invoke(value: Any?): Any = if (mode == 0) {
        sessionQuery(value as SessionHandle)
    } else {
        queryPanel(value as Gateway)
    }

    private suspend fun sessionQuery(session: SessionHandle): Any =
        suspendCoroutineUninterceptedOrReturn { continuation ->
            SyncTarget.collectIds(owner, session, continuation)
        }

    @Suppress("UNCHECKED_CAST")
    private suspend fun queryPanel(panel: Gateway): Set<Int> {
        // A true verify() result returns an empty set at once, and an SQLException thrown during
        // fetch also yields an empty set.
        if (panel.verify()) return emptySet()
        return try {
            panel.fetch(ConversationSettingSync.IMMEDIATE) { session ->
                sessionQuery(session as SessionHandle)
            } as Set<Int>
        } catch (e: SQLException) {
            emptySet()
        }
    }
}
