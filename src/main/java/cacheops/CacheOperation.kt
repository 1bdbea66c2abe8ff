/*
 * Runs with the connection it is invoked with. It reads the conversation's existing cache row,
 * writes a new row built from the fetch state while keeping that row's locally held fields,
 * inserts the page's messages, and applies one UPDATE per status change. It then returns whatever
 * a mode 0 CacheQuery reads back on the same connection. Every step uses that single connection,
 * so the transaction the caller opened covers all of them.
 */
package cacheops

import androidx.sqlite.SQLiteConnection
import chat.cache.CacheQuery
import chat.cache.CachedConversation
import chat.cache.CachedMessage
import chat.cache.CachedMessageStateUpdate
import chat.cache.ChatCacheStore2
import chat.cache.FetchStateAccess
import chat.cache.RecordInsertAdapter

/**
 * A write to the chat cache run on a connection inside a transaction. Kind 15 stores one fetched
 * history page: the conversation's sync state (keeping the row's list and read fields), the
 * page's messages, the status changes of older messages, then trims the conversation to its newest
 * 200 messages.
 */
class CacheOperation(
    private val kind: Int,
    private val store: ChatCacheStore2,
    private val state: FetchStateAccess,
    private val messages: List<CachedMessage>,
    private val updates: List<CachedMessageStateUpdate>,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        // Any kind but 15 throws IllegalStateException before the connection is touched.
        check(kind == 15) { "Unknown cache operation $kind" }
        val connection = arg as SQLiteConnection
        // The previous row is read before the rewrite. The conversation JSON, list sync time and
        // local read mark are not carried by a history page. With no previous row they become
        // empty text or 0.
        val previous = CacheQuery(state.ownerHash, state.conversationId, 7).invoke(connection) as CachedConversation?
        val conversation = CachedConversation(
            ownerHash = state.ownerHash,
            peerUserId = state.conversationId,
            latestSyncedAt = state.cachedAtMillis,
            oldestCachedId = state.oldestMessageId,
            newestCachedId = state.newestMessageId,
            hasMoreBefore = state.hasMoreBefore,
            nextBeforeId = state.nextBeforeId,
            syncCursor = state.syncCursor,
            conversationVersion = state.syncEpoch,
            serverTimeSeconds = state.serverTimeMillis,
            conversationJson = previous?.conversationJson.orEmpty(),
            conversationListSyncedAt = previous?.conversationListSyncedAt ?: 0L,
            localReadThroughMessageId = previous?.localReadThroughMessageId.orEmpty(),
            localReadAt = previous?.localReadAt ?: 0L,
        )
        (store.secondAdapter as RecordInsertAdapter).insert(connection, conversation)
        val messageAdapter = store.firstAdapter as RecordInsertAdapter
        // Messages go in after the conversation row, through the store's first adapter.
        for (message in messages) messageAdapter.insert(connection, message)
        for (update in updates) {
            // One statement is prepared per update, and use closes it even if step throws.
            connection.prepare(
                "UPDATE message SET read = ?, updatedAt = ?, " +
                    "revokedAt = CASE WHEN ? = 'revoked' THEN COALESCE(revokedAt, ?) ELSE revokedAt END " +
                    "WHERE ownerHash = ? AND peerUserId = ? AND serverMessageId = ?",
            ).use { statement ->
                statement.bindLong(1, if (update.read) 1L else 0L)
                statement.bindLong(2, update.updatedAt)
                // The status is bound once for the 'revoked' test, and updatedAt a second time as
                // the candidate revokedAt. For example, status revoked with updatedAt 5000 sets a
                // null revokedAt to 5000 but leaves an existing 3000 unchanged. Any other status
                // leaves revokedAt as it was.
                statement.bindText(3, update.messageStatus)
                statement.bindLong(4, update.updatedAt)
                statement.bindText(5, state.ownerHash)
                statement.bindText(6, state.conversationId)
                statement.bindText(7, update.serverMessageId)
                statement.step()
            }
        }
        // This read runs after every write above, so it sees this page's rows.
        return CacheQuery(state.ownerHash, state.conversationId, 0).invoke(connection)
    }
}
