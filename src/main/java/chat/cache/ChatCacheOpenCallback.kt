/*
 * Defines and checks the on-disk layout of a local chat cache: conversations, messages, pending
 * sends, a media cache index and per-conversation clear boundaries, each keyed first by ownerHash.
 * Room drives the class through its open lifecycle: it calls createAllTables on a fresh file,
 * onPreMigrate before migrations, onValidateSchema to compare the live tables with the expected
 * shape, and onOpen once the connection is ready. The DDL strings in createAllTables and the
 * TableInfo objects in onValidateSchema describe the same schema. A change to one must be mirrored
 * in the other, or validation fails on every open.
 */
package chat.cache

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl

/**
 * The first constructor argument is the schema version Room compares with the version stored in
 * the file. The second is the identity hash that createAllTables writes into room_master_table, so
 * the two literals must stay identical. The database reference is held only so that onOpen can
 * start its invalidation tracker.
 */
class ChatCacheOpenCallback(val database: ChatCacheDatabase_Impl) : RoomOpenDelegate(
    6,
    "d76b415df6442983e061a514cce8ed37",
    "1333858391f0471bd92d7623bc2dd555",
) {

    /**
     * Every statement uses IF NOT EXISTS, so running this against a file that already has some of
     * these tables or indexes creates only the missing ones. It never alters existing ones.
     */
    override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key (ownerHash, peerUserId) allows at most one conversation row
        // per owner and peer. Writing the same pair again needs an update or replace, not a plain
        // insert.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `conversation` (`ownerHash` TEXT NOT NULL, `peerUserId` TEXT NOT NULL, `latestSyncedAt` INTEGER NOT NULL, `oldestCachedId` TEXT, `newestCachedId` TEXT, `hasMoreBefore` INTEGER NOT NULL, `nextBeforeId` TEXT, `syncCursor` TEXT, `conversationVersion` TEXT NOT NULL, `serverTimeSeconds` INTEGER NOT NULL, `conversationJson` TEXT NOT NULL, `conversationListSyncedAt` INTEGER NOT NULL, `localReadThroughMessageId` TEXT NOT NULL, `localReadAt` INTEGER NOT NULL, PRIMARY KEY(`ownerHash`, `peerUserId`))"
        )
        // Messages are keyed by owner, peer and serverMessageId. The same serverMessageId may
        // appear under two different peers without conflict.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `message` (`ownerHash` TEXT NOT NULL, `peerUserId` TEXT NOT NULL, `serverMessageId` TEXT NOT NULL, `serverSortId` INTEGER NOT NULL, `requestId` TEXT, `fromMe` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `payload` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `read` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `revokedAt` INTEGER, `localState` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `etag` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `giftJson` TEXT NOT NULL, PRIMARY KEY(`ownerHash`, `peerUserId`, `serverMessageId`))"
        )
        // The column order matters here. Queries filtering on ownerHash and peerUserId and
        // ordering by createdAt, then serverSortId, can use this index. A query filtering on
        // peerUserId alone cannot use it as a prefix.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_message_ownerHash_peerUserId_createdAt_serverSortId` ON `message` (`ownerHash`, `peerUserId`, `createdAt`, `serverSortId`)"
        )
        // requestId is nullable, and SQLite treats NULLs as distinct in a unique index. Any number
        // of messages per owner may have a null requestId, but two non-null equal requestIds for
        // one owner make the insert fail.
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_message_ownerHash_requestId` ON `message` (`ownerHash`, `requestId`)"
        )
        // A pending send is keyed by owner and requestId, the same pair that the unique message
        // index uses. One requestId can therefore identify both the queued send and its stored
        // message.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `pending_send` (`ownerHash` TEXT NOT NULL, `requestId` TEXT NOT NULL, `peerUserId` TEXT NOT NULL, `messageType` TEXT NOT NULL, `payloadDigest` TEXT NOT NULL, `draftRelativePath` TEXT, `state` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastErrorCategory` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`ownerHash`, `requestId`))"
        )
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_pending_send_ownerHash_peerUserId_updatedAt` ON `pending_send` (`ownerHash`, `peerUserId`, `updatedAt`)"
        )
        // The primary key is (ownerHash, mediaKey), so a mediaKey identifies one entry per owner
        // whatever its peerUserId. peerUserId may be null here, unlike in the other tables.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `media_cache_index` (`ownerHash` TEXT NOT NULL, `mediaKey` TEXT NOT NULL, `peerUserId` TEXT, `category` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, `contentDigest` TEXT NOT NULL, `lastAccessedAt` INTEGER NOT NULL, `inUse` INTEGER NOT NULL, `explicitlyKept` INTEGER NOT NULL, PRIMARY KEY(`ownerHash`, `mediaKey`))"
        )
        // Supports scanning one owner's entries within a category ordered by lastAccessedAt,
        // oldest first under ASC.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_media_cache_index_ownerHash_category_lastAccessedAt` ON `media_cache_index` (`ownerHash`, `category`, `lastAccessedAt`)"
        )
        // Because peerUserId is nullable, rows without a peer are also stored in this index under
        // a NULL key.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_media_cache_index_ownerHash_peerUserId` ON `media_cache_index` (`ownerHash`, `peerUserId`)"
        )
        // Holds at most one boundary per owner and peer, matching the conversation table's key.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `conversation_clear_boundary` (`ownerHash` TEXT NOT NULL, `peerUserId` TEXT NOT NULL, `clearedThroughMessageId` TEXT NOT NULL, `clearedAtSeconds` INTEGER NOT NULL, PRIMARY KEY(`ownerHash`, `peerUserId`))"
        )
        // Room's bookkeeping table. It is created alongside the entity tables so that a fresh file
        // is stamped in the same call.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)"
        )
        // INSERT OR REPLACE on a fixed id keeps exactly one row. The stored identity_hash must
        // equal the hash passed to the constructor, or Room treats the file as belonging to a
        // different schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd76b415df6442983e061a514cce8ed37')")
    }

    /**
     * Drops only the five entity tables. Their indexes go with them in SQLite, while
     * room_master_table stays and is overwritten by the next createAllTables.
     */
    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `message`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_send`")
        connection.execSQL("DROP TABLE IF EXISTS `media_cache_index`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_clear_boundary`")
    }

    /**
     * No rows are seeded after creation.
     */
    override fun onCreate(connection: SQLiteConnection) = Unit

    /**
     * Runs on every open, not just the first, so change notifications for these tables are wired
     * up before any query observes them.
     */
    override fun onOpen(connection: SQLiteConnection) {
        database.internalInitInvalidationTracker(connection)
    }

    /**
     * Nothing needs to run after migrations finish.
     */
    override fun onPostMigrate(connection: SQLiteConnection) = Unit

    /**
     * Only triggers whose names start with the room_fts_content_sync_ prefix are dropped. All
     * other triggers are left untouched.
     */
    override fun onPreMigrate(connection: SQLiteConnection) {
        // Drop leftover FTS content sync triggers before migrating
        val existingTriggers = buildList {
            // The names are collected into a list and the statement is closed by use before any
            // DROP runs. This way the schema is not changed while sqlite_master is still being
            // stepped through.
            connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { stmt ->
                while (stmt.step()) {
                    add(stmt.getText(0))
                }
            }
        }
        // With no matching triggers the list yields nothing to drop and the method does nothing.
        for (triggerName in existingTriggers) {
            if (triggerName.startsWith("room_fts_content_sync_")) {
                connection.execSQL("DROP TRIGGER IF EXISTS $triggerName")
            }
        }
    }

    /**
     * Checks the five tables in the same order as createAllTables and returns on the first
     * mismatch, so only one table's difference is reported per failure. In each TableInfo.Column
     * the arguments are name, type, not-null flag, primary-key position (0 for non-key columns),
     * default value and created-from marker. The foreign-key set is empty for every table.
     */
    override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val expectedTableForConversation = TableInfo(
            "conversation",
            mapOf(
                "ownerHash" to TableInfo.Column("ownerHash", "TEXT", true, 1, null, 1),
                "peerUserId" to TableInfo.Column("peerUserId", "TEXT", true, 2, null, 1),
                "latestSyncedAt" to TableInfo.Column("latestSyncedAt", "INTEGER", true, 0, null, 1),
                "oldestCachedId" to TableInfo.Column("oldestCachedId", "TEXT", false, 0, null, 1),
                "newestCachedId" to TableInfo.Column("newestCachedId", "TEXT", false, 0, null, 1),
                "hasMoreBefore" to TableInfo.Column("hasMoreBefore", "INTEGER", true, 0, null, 1),
                "nextBeforeId" to TableInfo.Column("nextBeforeId", "TEXT", false, 0, null, 1),
                "syncCursor" to TableInfo.Column("syncCursor", "TEXT", false, 0, null, 1),
                "conversationVersion" to TableInfo.Column("conversationVersion", "TEXT", true, 0, null, 1),
                "serverTimeSeconds" to TableInfo.Column("serverTimeSeconds", "INTEGER", true, 0, null, 1),
                "conversationJson" to TableInfo.Column("conversationJson", "TEXT", true, 0, null, 1),
                "conversationListSyncedAt" to TableInfo.Column("conversationListSyncedAt", "INTEGER", true, 0, null, 1),
                "localReadThroughMessageId" to TableInfo.Column("localReadThroughMessageId", "TEXT", true, 0, null, 1),
                "localReadAt" to TableInfo.Column("localReadAt", "INTEGER", true, 0, null, 1),
            ),
            emptySet(),
            emptySet(),
        )
        // TableInfo.read inspects the live table on this connection. Equality with the expected
        // object covers columns, primary-key positions, foreign keys and the listed indexes.
        val existingTableForConversation = TableInfo.read(connection, "conversation")
        if (expectedTableForConversation != existingTableForConversation) {
            // The message names the table and its entity, then prints the expected and found
            // descriptions, so the differing column or index can be read off directly.
            return RoomOpenDelegate.ValidationResult(
                false,
                "conversation(com.obdavio.qinghuan.chat.cache.CachedConversation).\n" +
                    " Expected:\n" + expectedTableForConversation + "\n" +
                    " Found:\n" + existingTableForConversation,
            )
        }
        // The key positions 1, 2 and 3 must follow the order of PRIMARY KEY(ownerHash, peerUserId,
        // serverMessageId) in the DDL. Swapping two of them would make validation fail even though
        // the columns exist.
        val expectedTableForMessage = TableInfo(
            "message",
            mapOf(
                "ownerHash" to TableInfo.Column("ownerHash", "TEXT", true, 1, null, 1),
                "peerUserId" to TableInfo.Column("peerUserId", "TEXT", true, 2, null, 1),
                "serverMessageId" to TableInfo.Column("serverMessageId", "TEXT", true, 3, null, 1),
                "serverSortId" to TableInfo.Column("serverSortId", "INTEGER", true, 0, null, 1),
                "requestId" to TableInfo.Column("requestId", "TEXT", false, 0, null, 1),
                "fromMe" to TableInfo.Column("fromMe", "INTEGER", true, 0, null, 1),
                "messageType" to TableInfo.Column("messageType", "TEXT", true, 0, null, 1),
                "payload" to TableInfo.Column("payload", "TEXT", true, 0, null, 1),
                "durationSeconds" to TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, 1),
                "read" to TableInfo.Column("read", "INTEGER", true, 0, null, 1),
                "createdAt" to TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1),
                "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1),
                "revokedAt" to TableInfo.Column("revokedAt", "INTEGER", false, 0, null, 1),
                "localState" to TableInfo.Column("localState", "TEXT", true, 0, null, 1),
                "contentHash" to TableInfo.Column("contentHash", "TEXT", true, 0, null, 1),
                "etag" to TableInfo.Column("etag", "TEXT", true, 0, null, 1),
                "mimeType" to TableInfo.Column("mimeType", "TEXT", true, 0, null, 1),
                "sizeBytes" to TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, 1),
                "giftJson" to TableInfo.Column("giftJson", "TEXT", true, 0, null, 1),
            ),
            emptySet(),
            setOf(
                TableInfo.Index(
                    "index_message_ownerHash_peerUserId_createdAt_serverSortId",
                    false,
                    listOf("ownerHash", "peerUserId", "createdAt", "serverSortId"),
                    listOf("ASC", "ASC", "ASC", "ASC"),
                ),
                TableInfo.Index(
                    "index_message_ownerHash_requestId",
                    true,
                    listOf("ownerHash", "requestId"),
                    listOf("ASC", "ASC"),
                ),
            ),
        )
        // Both message indexes are part of the expected shape. A file missing the unique requestId
        // index, or holding it as non-unique, fails here.
        val existingTableForMessage = TableInfo.read(connection, "message")
        if (expectedTableForMessage != existingTableForMessage) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "message(com.obdavio.qinghuan.chat.cache.CachedMessage).\n" +
                    " Expected:\n" + expectedTableForMessage + "\n" +
                    " Found:\n" + existingTableForMessage,
            )
        }
        // requestId has key position 2 here, after ownerHash at 1, matching PRIMARY KEY(ownerHash,
        // requestId) rather than the order the columns are declared in.
        val expectedTableForPendingSend = TableInfo(
            "pending_send",
            mapOf(
                "ownerHash" to TableInfo.Column("ownerHash", "TEXT", true, 1, null, 1),
                "requestId" to TableInfo.Column("requestId", "TEXT", true, 2, null, 1),
                "peerUserId" to TableInfo.Column("peerUserId", "TEXT", true, 0, null, 1),
                "messageType" to TableInfo.Column("messageType", "TEXT", true, 0, null, 1),
                "payloadDigest" to TableInfo.Column("payloadDigest", "TEXT", true, 0, null, 1),
                "draftRelativePath" to TableInfo.Column("draftRelativePath", "TEXT", false, 0, null, 1),
                "state" to TableInfo.Column("state", "TEXT", true, 0, null, 1),
                "retryCount" to TableInfo.Column("retryCount", "INTEGER", true, 0, null, 1),
                "lastErrorCategory" to TableInfo.Column("lastErrorCategory", "TEXT", false, 0, null, 1),
                "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1),
            ),
            emptySet(),
            setOf(
                TableInfo.Index(
                    "index_pending_send_ownerHash_peerUserId_updatedAt",
                    false,
                    listOf("ownerHash", "peerUserId", "updatedAt"),
                    listOf("ASC", "ASC", "ASC"),
                ),
            ),
        )
        // Same comparison for pending_send, including its single three-column index.
        val existingTableForPendingSend = TableInfo.read(connection, "pending_send")
        if (expectedTableForPendingSend != existingTableForPendingSend) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "pending_send(com.obdavio.qinghuan.chat.cache.CachedPendingSend).\n" +
                    " Expected:\n" + expectedTableForPendingSend + "\n" +
                    " Found:\n" + existingTableForPendingSend,
            )
        }
        // peerUserId is marked nullable (false) here, matching the DDL, which lacks NOT NULL for
        // this column in this table only.
        val expectedTableForMediaCacheIndex = TableInfo(
            "media_cache_index",
            mapOf(
                "ownerHash" to TableInfo.Column("ownerHash", "TEXT", true, 1, null, 1),
                "mediaKey" to TableInfo.Column("mediaKey", "TEXT", true, 2, null, 1),
                "peerUserId" to TableInfo.Column("peerUserId", "TEXT", false, 0, null, 1),
                "category" to TableInfo.Column("category", "TEXT", true, 0, null, 1),
                "relativePath" to TableInfo.Column("relativePath", "TEXT", true, 0, null, 1),
                "mimeType" to TableInfo.Column("mimeType", "TEXT", true, 0, null, 1),
                "byteCount" to TableInfo.Column("byteCount", "INTEGER", true, 0, null, 1),
                "contentDigest" to TableInfo.Column("contentDigest", "TEXT", true, 0, null, 1),
                "lastAccessedAt" to TableInfo.Column("lastAccessedAt", "INTEGER", true, 0, null, 1),
                "inUse" to TableInfo.Column("inUse", "INTEGER", true, 0, null, 1),
                "explicitlyKept" to TableInfo.Column("explicitlyKept", "INTEGER", true, 0, null, 1),
            ),
            emptySet(),
            setOf(
                TableInfo.Index(
                    "index_media_cache_index_ownerHash_category_lastAccessedAt",
                    false,
                    listOf("ownerHash", "category", "lastAccessedAt"),
                    listOf("ASC", "ASC", "ASC"),
                ),
                TableInfo.Index(
                    "index_media_cache_index_ownerHash_peerUserId",
                    false,
                    listOf("ownerHash", "peerUserId"),
                    listOf("ASC", "ASC"),
                ),
            ),
        )
        // Both media index definitions, column lists and ASC orders must match the live indexes
        // exactly.
        val existingTableForMediaCacheIndex = TableInfo.read(connection, "media_cache_index")
        if (expectedTableForMediaCacheIndex != existingTableForMediaCacheIndex) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "media_cache_index(com.obdavio.qinghuan.chat.cache.CachedMediaIndex).\n" +
                    " Expected:\n" + expectedTableForMediaCacheIndex + "\n" +
                    " Found:\n" + existingTableForMediaCacheIndex,
            )
        }
        // No indexes are expected beyond the primary key, so the index set is empty.
        val expectedTableForConversationClearBoundary = TableInfo(
            "conversation_clear_boundary",
            mapOf(
                "ownerHash" to TableInfo.Column("ownerHash", "TEXT", true, 1, null, 1),
                "peerUserId" to TableInfo.Column("peerUserId", "TEXT", true, 2, null, 1),
                "clearedThroughMessageId" to TableInfo.Column("clearedThroughMessageId", "TEXT", true, 0, null, 1),
                "clearedAtSeconds" to TableInfo.Column("clearedAtSeconds", "INTEGER", true, 0, null, 1),
            ),
            emptySet(),
            emptySet(),
        )
        // Last table checked. A mismatch here is reported only when all four earlier tables
        // matched.
        val existingTableForConversationClearBoundary = TableInfo.read(connection, "conversation_clear_boundary")
        if (expectedTableForConversationClearBoundary != existingTableForConversationClearBoundary) {
            return RoomOpenDelegate.ValidationResult(
                false,
                "conversation_clear_boundary(com.obdavio.qinghuan.chat.cache.CachedConversationClearBoundary).\n" +
                    " Expected:\n" + expectedTableForConversationClearBoundary + "\n" +
                    " Found:\n" + existingTableForConversationClearBoundary,
            )
        }
        // Reached only when all five tables matched, and a null message accompanies success.
        return RoomOpenDelegate.ValidationResult(true, null)
    }
}
