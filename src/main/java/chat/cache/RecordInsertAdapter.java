/*
 * Builds SQLite upsert statements for four cache tables and binds one entity's fields to their
 * placeholders. The kind field picks both the SQL text from createQuery and the matching branch in
 * bind, so an instance must only be given entities of the class its kind expects: 0 message, 1
 * conversation, 2 clear boundary, 3 pending send, anything else media index. Each statement uses
 * INSERT OR REPLACE, so in SQLite a row that conflicts with an existing unique key replaces that
 * row. Nullable strings and boxed numbers become SQL NULL, and booleans are stored as 1 or 0.
 */
package chat.cache;

import adapter.CallMatcher;
import statement.SqliteStatement;

public final class RecordInsertAdapter extends CallMatcher {
    // Selects the table this adapter writes to.
    public final int kind;

    /**
     * The kind is fixed at construction, and any value outside 0 to 3 falls through to the media
     * index branch in both createQuery and bind.
     */
    public RecordInsertAdapter(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Returns the SQL text for this kind; the column order written here fixes the 1-based
     * placeholder positions that bind uses, so the two must change together.
     */
    @Override
    public final String createQuery() {
        switch (this.kind) {

            // The default branch serves every kind other than 0 to 3, so kind 4 or -1 writes a
            // media_cache_index row with 11 placeholders.
            default:
                return "INSERT OR REPLACE INTO `media_cache_index` (`ownerHash`,`mediaKey`,`peerUserId`,`category`,`relativePath`,`mimeType`,`byteCount`,`contentDigest`,`lastAccessedAt`,`inUse`,`explicitlyKept`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            case 2:
                return "INSERT OR REPLACE INTO `conversation_clear_boundary` (`ownerHash`,`peerUserId`,`clearedThroughMessageId`,`clearedAtSeconds`) VALUES (?,?,?,?)";
            case 0:
                return "INSERT OR REPLACE INTO `message` (`ownerHash`,`peerUserId`,`serverMessageId`,`serverSortId`,`requestId`,`fromMe`,`messageType`,`payload`,`durationSeconds`,`read`,`createdAt`,`updatedAt`,`revokedAt`,`localState`,`contentHash`,`etag`,`mimeType`,`sizeBytes`,`giftJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 1:
                return "INSERT OR REPLACE INTO `conversation` (`ownerHash`,`peerUserId`,`latestSyncedAt`,`oldestCachedId`,`newestCachedId`,`hasMoreBefore`,`nextBeforeId`,`syncCursor`,`conversationVersion`,`serverTimeSeconds`,`conversationJson`,`conversationListSyncedAt`,`localReadThroughMessageId`,`localReadAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 3:
                return "INSERT OR REPLACE INTO `pending_send` (`ownerHash`,`requestId`,`peerUserId`,`messageType`,`payloadDigest`,`draftRelativePath`,`state`,`retryCount`,`lastErrorCategory`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
        }
    }

    /**
     * Casts entity to the class matching kind before anything is bound, so an entity of the wrong
     * class throws ClassCastException and leaves the statement untouched; each column is then
     * bound by position.
     */
    @Override
    public final void bind(SqliteStatement statement, Object entity) {
        switch (this.kind) {
            case 0:
                // Message row with 19 placeholders; positions 4, 6, 9, 10, 11, 12 and 18 come from
                // primitive fields and are bound directly with no null branch.
                CachedMessage message = (CachedMessage) entity;
                if (message.ownerHash == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, message.ownerHash);
                }
                if (message.peerUserId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, message.peerUserId);
                }
                if (message.serverMessageId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, message.serverMessageId);
                }
                statement.bindLong(4, message.serverSortId);
                if (message.requestId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, message.requestId);
                }
                // Booleans are stored as integers, so fromMe true binds 1 and false binds 0; read
                // at position 10 works the same way.
                statement.bindLong(6, message.fromMe ? 1 : 0);
                if (message.messageType == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, message.messageType);
                }
                if (message.payload == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, message.payload);
                }
                statement.bindLong(9, message.durationSeconds);
                statement.bindLong(10, message.read ? 1 : 0);
                statement.bindLong(11, message.createdAt);
                statement.bindLong(12, message.updatedAt);
                // revokedAt is boxed, so a missing value binds SQL NULL instead of 0, keeping an
                // absent timestamp distinct from a zero one.
                if (message.revokedAt == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, message.revokedAt.longValue());
                }
                if (message.localState == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, message.localState);
                }
                if (message.contentHash == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, message.contentHash);
                }
                if (message.etag == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, message.etag);
                }
                if (message.mimeType == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, message.mimeType);
                }
                statement.bindLong(18, message.sizeBytes);
                // This is the last column, so both branches return straight away and the method
                // does not fall into the next case.
                if (message.giftJson == null) {
                    statement.bindNull(19);
                    return;
                } else {
                    statement.bindString(19, message.giftJson);
                    return;
                }
            case 1:
                // Conversation row with 14 placeholders; latestSyncedAt, hasMoreBefore,
                // serverTimeSeconds, conversationListSyncedAt and localReadAt are primitives and
                // can never bind NULL.
                CachedConversation conversation = (CachedConversation) entity;
                if (conversation.ownerHash == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, conversation.ownerHash);
                }
                if (conversation.peerUserId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, conversation.peerUserId);
                }
                statement.bindLong(3, conversation.latestSyncedAt);
                if (conversation.oldestCachedId == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, conversation.oldestCachedId);
                }
                if (conversation.newestCachedId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, conversation.newestCachedId);
                }
                // hasMoreBefore is stored as 1 or 0, like the other boolean columns.
                statement.bindLong(6, conversation.hasMoreBefore ? 1 : 0);
                if (conversation.nextBeforeId == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, conversation.nextBeforeId);
                }
                if (conversation.syncCursor == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, conversation.syncCursor);
                }
                if (conversation.conversationVersion == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, conversation.conversationVersion);
                }
                statement.bindLong(10, conversation.serverTimeSeconds);
                if (conversation.conversationJson == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, conversation.conversationJson);
                }
                statement.bindLong(12, conversation.conversationListSyncedAt);
                if (conversation.localReadThroughMessageId == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, conversation.localReadThroughMessageId);
                }
                statement.bindLong(14, conversation.localReadAt);
                return;
            case 2:
                // Clear-boundary row with 4 placeholders; only clearedAtSeconds is a primitive,
                // the three text columns may be NULL.
                CachedConversationClearBoundary boundary = (CachedConversationClearBoundary) entity;
                if (boundary.ownerHash == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, boundary.ownerHash);
                }
                if (boundary.peerUserId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, boundary.peerUserId);
                }
                if (boundary.clearedThroughMessageId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, boundary.clearedThroughMessageId);
                }
                statement.bindLong(4, boundary.clearedAtSeconds);
                return;
            case 3:
                // Pending-send row with 10 placeholders, in the column order of the pending_send
                // query.
                CachedPendingSend pendingSend = (CachedPendingSend) entity;
                if (pendingSend.ownerHash == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, pendingSend.ownerHash);
                }
                if (pendingSend.requestId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, pendingSend.requestId);
                }
                if (pendingSend.peerUserId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, pendingSend.peerUserId);
                }
                if (pendingSend.messageType == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, pendingSend.messageType);
                }
                if (pendingSend.payloadDigest == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, pendingSend.payloadDigest);
                }
                if (pendingSend.draftRelativePath == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, pendingSend.draftRelativePath);
                }
                // Unlike the other text columns here, state has no null branch, so this path
                // expects the entity to carry a state value.
                statement.bindString(7, pendingSend.state);
                statement.bindLong(8, pendingSend.retryCount);
                if (pendingSend.lastErrorCategory == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, pendingSend.lastErrorCategory);
                }
                statement.bindLong(10, pendingSend.updatedAt);
                return;
            default:
                // Media index row with 11 placeholders, reached for every kind outside 0 to 3.
                CachedMediaIndex entry = (CachedMediaIndex) entity;
                if (entry.ownerHash == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entry.ownerHash);
                }
                if (entry.mediaKey == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entry.mediaKey);
                }
                if (entry.peerUserId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entry.peerUserId);
                }
                if (entry.category == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entry.category);
                }
                if (entry.relativePath == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entry.relativePath);
                }
                if (entry.mimeType == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entry.mimeType);
                }
                // byteCount and lastAccessedAt come from primitive fields and are always bound as
                // numbers.
                statement.bindLong(7, entry.byteCount);
                if (entry.contentDigest == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entry.contentDigest);
                }
                statement.bindLong(9, entry.lastAccessedAt);
                // inUse and explicitlyKept are stored as 1 or 0, e.g. an entry kept by the user
                // and not in use binds 0 at 10 and 1 at 11.
                statement.bindLong(10, entry.inUse ? 1 : 0);
                statement.bindLong(11, entry.explicitlyKept ? 1 : 0);
                return;
        }
    }
}
