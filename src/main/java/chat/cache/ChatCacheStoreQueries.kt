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
            if (statement.step()) readMessage(statement) else null
        }
    } as CachedMessage?

private fun readMessage(statement: SQLiteStatement): CachedMessage {
    fun text(name: String) = statement.getText(ViewFinder.columnIndex(statement, name))
    fun long(name: String) = statement.getLong(ViewFinder.columnIndex(statement, name))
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
