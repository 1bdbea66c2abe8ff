/*
 * Reads and writes the chat cache's message and conversation tables for one owner. Each function
 * hands a connection block to c_2.u on the store's ChatCacheDatabase_Impl and casts what the block
 * returns to the declared type. Reads bind the owner hash, and peer or message ids, as text
 * parameters and turn rows into objects with readMessage or readConversation. Writes go through
 * the store's insert adapters or CacheQuery. The message insert runs its trim on the same
 * connection right after the inserts.
 */
package chat.cache

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import sqlhelper.ViewFinder

/** Number of cached messages of one owner, over every conversation. */
fun ChatCacheStore2.countMessages(ownerHash: String): Int =
    c_2.u(database as ChatCacheDatabase_Impl, true, false) { connection: SQLiteConnection ->
        connection.prepare("SELECT COUNT(*) FROM message WHERE ownerHash = ?").use { statement ->
            statement.bindText(1, ownerHash)
            // COUNT(*) returns one row even when the owner has no messages, so that case already
            // reads 0. The Long count is narrowed to Int.
            if (statement.step()) statement.getLong(0).toInt() else 0
        }
    } as Int

/** One cached message of a conversation by its server id, or null. */
fun ChatCacheStore2.findMessage(ownerHash: String, peerUserId: String, serverMessageId: String): CachedMessage? =
    c_2.u(database as ChatCacheDatabase_Impl, true, false) { connection: SQLiteConnection ->
        connection.prepare(
            "SELECT * FROM message WHERE ownerHash = ? AND peerUserId = ? AND serverMessageId = ? LIMIT 1",
        ).use { statement ->
            statement.bindText(1, ownerHash)
            statement.bindText(2, peerUserId)
            statement.bindText(3, serverMessageId)
            // Only the first matching row is read. When nothing matches, the step yields no row
            // and the result is null.
            if (statement.step()) readMessage(statement) else null
        }
    } as CachedMessage?

/** Writes one conversation row, replacing the stored one of the same owner and peer. */
fun ChatCacheStore2.upsertConversation(conversation: CachedConversation) {
    c_2.u(database as ChatCacheDatabase_Impl, false, true) { connection: SQLiteConnection ->
        (secondAdapter as RecordInsertAdapter).insert(connection, conversation)
    }
}

/** Every cached conversation row of one owner. */
@Suppress("UNCHECKED_CAST")
fun ChatCacheStore2.queryConversations(ownerHash: String): List<CachedConversation> =
    c_2.u(database as ChatCacheDatabase_Impl, true, false) { connection: SQLiteConnection ->
        connection.prepare("SELECT * FROM conversation WHERE ownerHash = ?").use { statement ->
            statement.bindText(1, ownerHash)
            val rows = ArrayList<CachedConversation>()
            // Steps until the rows run out, so an owner without conversations gets an empty list.
            while (statement.step()) rows += readConversation(statement)
            rows
        }
    } as List<CachedConversation>

/** Stores messages of one conversation, then keeps only its newest 200 cached messages. */
fun ChatCacheStore2.insertMessages(ownerHash: String, peerUserId: String, messages: List<CachedMessage>) {
    c_2.u(database as ChatCacheDatabase_Impl, false, true) { connection: SQLiteConnection ->
        val adapter = firstAdapter as RecordInsertAdapter
        // Messages are written one at a time in list order. An empty list writes nothing, but the
        // trim below still runs.
        for (message in messages) adapter.insert(connection, message)
        // The trim comes after every insert, so the newest-200 cut counts the messages just added.
        // Running it first could leave more than 200 rows.
        CacheQuery(ownerHash, peerUserId, 0).invoke(connection)
    }
}

/** Removes a conversation from this device: its cached messages and its row. */
fun ChatCacheStore2.deleteConversation(ownerHash: String, peerUserId: String) {
    c_2.u(database as ChatCacheDatabase_Impl, false, true) { connection: SQLiteConnection ->
        CacheQuery(ownerHash, peerUserId, 6).invoke(connection)
        CacheQuery(ownerHash, peerUserId, 4).invoke(connection)
    }
}

/**
 * Maps the row the statement currently stands on, so the caller must have stepped onto a row.
 * Columns are found by name, so the column order that SELECT * returns does not matter.
 */
private fun readConversation(statement: SQLiteStatement): CachedConversation {
    fun index(name: String) = ViewFinder.columnIndex(statement, name)
    fun text(name: String) = statement.getText(index(name))
    // Nullable columns are checked with isNull first and come back as Kotlin null.
    fun optionalText(name: String) = index(name).let { if (statement.isNull(it)) null else statement.getText(it) }
    fun long(name: String) = statement.getLong(index(name))
    // Flags are stored as integers: 1 gives true and 0 gives false for hasMoreBefore.
    return CachedConversation(
        ownerHash = text("ownerHash"),
        peerUserId = text("peerUserId"),
        latestSyncedAt = long("latestSyncedAt"),
        oldestCachedId = optionalText("oldestCachedId"),
        newestCachedId = optionalText("newestCachedId"),
        hasMoreBefore = long("hasMoreBefore") != 0L,
        nextBeforeId = optionalText("nextBeforeId"),
        syncCursor = optionalText("syncCursor"),
        conversationVersion = text("conversationVersion"),
        serverTimeSeconds = long("serverTimeSeconds"),
        conversationJson = text("conversationJson"),
        conversationListSyncedAt = long("conversationListSyncedAt"),
        localReadThroughMessageId = text("localReadThroughMessageId"),
        localReadAt = long("localReadAt"),
    )
}

private fun readMessage(statement: SQLiteStatement): CachedMessage {
    fun text(name: String) = statement.getText(ViewFinder.columnIndex(statement, name))
    fun long(name: String) = statement.getLong(ViewFinder.columnIndex(statement, name))
    // Gives the column index only when the cell is not NULL. A message that was never revoked
    // therefore gets revokedAt = null, while a stored value is read with getText or getLong.
    fun optional(name: String): Int? = ViewFinder.columnIndex(statement, name).takeUnless(statement::isNull)
    return CachedMessage(
        ownerHash = text("ownerHash"),
        peerUserId = text("peerUserId"),
        serverMessageId = text("serverMessageId"),
        serverSortId = long("serverSortId"),
        requestId = optional("requestId")?.let(statement::getText),
        fromMe = long("fromMe") != 0L,
        messageType = text("messageType"),
        payload = text("payload"),
        durationSeconds = long("durationSeconds").toInt(),
        read = long("read") != 0L,
        createdAt = long("createdAt"),
        updatedAt = long("updatedAt"),
        revokedAt = optional("revokedAt")?.let(statement::getLong),
        localState = text("localState"),
        contentHash = text("contentHash"),
        etag = text("etag"),
        mimeType = text("mimeType"),
        sizeBytes = long("sizeBytes"),
        giftJson = text("giftJson"),
    )
}

/** The clear boundary stored for one conversation, or null. */
fun ChatCacheStore2.findConversation(ownerHash: String, peerUserId: String): CachedConversationClearBoundary? =
    c_2.u(database as ChatCacheDatabase_Impl, true, false, CacheQuery(ownerHash, peerUserId, 2)) as CachedConversationClearBoundary?
