/*
 * Runs one of ten fixed SQLite statements against the chat cache tables. The branch is chosen by
 * an integer kind, and the rows are scoped by an owner hash and a second key. An instance is built
 * with its keys and kind, then invoke is called with a SqlConnection. Each branch prepares its
 * statement, binds parameters by position, steps it and closes it in a finally block. Delete
 * branches return what CallMatcher.changeCount gives for the connection after the step, single-row
 * reads return a cached row object or null, and the fallback branch returns a list of messages.
 * The message trim, newest-id lookup and message list share one ordering and a limit of 200.
 */
package chat.cache;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import sqldriver.SqlConnection;
import sqldriver.SqliteStatement;
import sqlhelper.CallMatcher;
import sqlhelper.ViewFinder;

/**
 * Implements Function1 so an instance can be passed as a one-argument callback. Every branch casts
 * the argument to SqlConnection without a check, so any other argument type throws
 * ClassCastException.
 */
public final class CacheQuery implements Function1 {
   /**
    * Picks the branch: 0 trims messages, 1 deletes a pending send, 2 reads the clear boundary, 3
    * reads a media index row, 4 deletes the conversation, 5 reads the newest message id, 6 deletes
    * all messages, 7 reads the conversation and 8 deletes a media index row. Any other value,
    * including a negative one, lists messages.
    */
   public final int queryKind;
   /**
    * Bound as the first parameter in every branch. A null is bound as SQL NULL, and because
    * ownerHash = NULL is never true in SQL, no row matches in that case.
    */
   public final String ownerHash;
   /**
    * Bound as the second parameter. Branch 1 compares it with requestId, and branches 3 and 8
    * compare it with mediaKey, not with a peerUserId column.
    */
   public final String peerUserId;

   /**
    * Arguments arrive as (ownerHash, peerUserId, queryKind), with the kind last, although the
    * fields are assigned in a different order.
    */
   public CacheQuery(String ownerHash, String peerUserId, int queryKind) {
      this.queryKind = queryKind;
      this.ownerHash = ownerHash;
      this.peerUserId = peerUserId;
   }

   // Runs the statement selected by queryKind on the given connection; the statement is always closed.
   @Override
   public final Object invoke(Object arg) {
      // Each case reuses arg to hold its result, overwriting the connection before returning. Case
      // 5 and the default case use their own locals instead.
      switch (this.queryKind) {
         case 0: {
            SqlConnection connection = (SqlConnection)arg;
            // Deletes the pair's messages that are not among the newest 200. The subquery ranks
            // rows newest first by createdAt, then serverSortId, then serverMessageId as
            // tie-breakers, and keeps the top 200 ids. For example, 250 messages leave 200 kept
            // ids, so 50 rows are deleted. With 200 or fewer messages nothing is deleted.
            SqliteStatement _stmt = connection.prepare("\n        DELETE FROM message\n        WHERE ownerHash = ? AND peerUserId = ?\n          AND serverMessageId NOT IN (\n              SELECT serverMessageId FROM message\n              WHERE ownerHash = ? AND peerUserId = ?\n              ORDER BY createdAt DESC, serverSortId DESC, serverMessageId DESC\n              LIMIT ?\n          )\n        ");
            try {
               // Parameters 1 and 2 filter the outer DELETE. Each ? is its own positional slot, so
               // the subquery's filter needs the same two values bound again as 3 and 4.
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _argIndex = 3;
               // Reuses the locals read above, so the outer DELETE and the subquery target the
               // same conversation.
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 4;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _argIndex = 5;
               // This limit and the ORDER BY match the default branch. After a trim, the list
               // branch therefore returns exactly the kept rows, as long as serverMessageId values
               // are unique.
               _stmt.bindLong(_argIndex, 200L);
               // A DELETE yields no rows, so the boolean from step is ignored. changeCount is read
               // after the step and before the statement is closed.
               _stmt.step();
               arg = CallMatcher.changeCount(connection);
            } finally {
               // Runs even when binding or stepping throws, so the statement is always released.
               // The exception still propagates and no value is returned.
               _stmt.close();
            }
            return arg;
         }
         case 1: {
            SqlConnection connection = (SqlConnection)arg;
            // Removes one queued send, keyed by the owner and the request id held in the
            // peerUserId field.
            SqliteStatement _stmt = connection.prepare("DELETE FROM pending_send WHERE ownerHash = ? AND requestId = ?");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _stmt.step();
               arg = CallMatcher.changeCount(connection);
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 2: {
            SqlConnection it = (SqlConnection)arg;
            // LIMIT 1 with a single step means that at most one boundary row is read for the owner
            // and peer pair.
            SqliteStatement _stmt = it.prepare("SELECT * FROM conversation_clear_boundary WHERE ownerHash = ? AND peerUserId = ? LIMIT 1");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               // Column positions are looked up by name once, before stepping, so reading the row
               // does not depend on the column order of SELECT *.
               int ownerHashIndex = ViewFinder.columnIndex(_stmt, "ownerHash");
               int peerUserIdIndex = ViewFinder.columnIndex(_stmt, "peerUserId");
               int clearedThroughMessageIdIndex = ViewFinder.columnIndex(_stmt, "clearedThroughMessageId");
               int clearedAtSecondsIndex = ViewFinder.columnIndex(_stmt, "clearedAtSeconds");
               // No row gives null. The text columns may each be null, but clearedAtSeconds is
               // read as a primitive long without a null check.
               if (_stmt.step()) {
                  String rowOwnerHash;
                  if (_stmt.isNull(ownerHashIndex)) {
                     rowOwnerHash = null;
                  } else {
                     rowOwnerHash = _stmt.getText(ownerHashIndex);
                  }

                  String rowPeerUserId;
                  if (_stmt.isNull(peerUserIdIndex)) {
                     rowPeerUserId = null;
                  } else {
                     rowPeerUserId = _stmt.getText(peerUserIdIndex);
                  }

                  String clearedThroughMessageId;
                  if (_stmt.isNull(clearedThroughMessageIdIndex)) {
                     clearedThroughMessageId = null;
                  } else {
                     clearedThroughMessageId = _stmt.getText(clearedThroughMessageIdIndex);
                  }

                  long clearedAtSeconds = _stmt.getLong(clearedAtSecondsIndex);
                  // Constructor arguments follow the column lookup order: owner, peer,
                  // cleared-through id, cleared-at seconds.
                  arg = new CachedConversationClearBoundary(rowOwnerHash, rowPeerUserId, clearedThroughMessageId, clearedAtSeconds);
               } else {
                  arg = null;
               }
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 3: {
            SqlConnection connection = (SqlConnection)arg;
            // Matches on owner and mediaKey, with the peerUserId field supplying the media key.
            // The row's own peerUserId column is read back separately below.
            SqliteStatement _stmt = connection.prepare("\n        SELECT * FROM media_cache_index\n        WHERE ownerHash = ? AND mediaKey = ?\n        LIMIT 1\n        ");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               int ownerHashIndex = ViewFinder.columnIndex(_stmt, "ownerHash");
               int mediaKeyIndex = ViewFinder.columnIndex(_stmt, "mediaKey");
               int peerUserIdIndex = ViewFinder.columnIndex(_stmt, "peerUserId");
               int categoryIndex = ViewFinder.columnIndex(_stmt, "category");
               int relativePathIndex = ViewFinder.columnIndex(_stmt, "relativePath");
               int mimeTypeIndex = ViewFinder.columnIndex(_stmt, "mimeType");
               int byteCountIndex = ViewFinder.columnIndex(_stmt, "byteCount");
               int contentDigestIndex = ViewFinder.columnIndex(_stmt, "contentDigest");
               int lastAccessedAtIndex = ViewFinder.columnIndex(_stmt, "lastAccessedAt");
               int inUseIndex = ViewFinder.columnIndex(_stmt, "inUse");
               int explicitlyKeptIndex = ViewFinder.columnIndex(_stmt, "explicitlyKept");
               // One step only. An empty result returns null. Otherwise text columns keep NULL as
               // null, while byteCount and lastAccessedAt are read as primitive longs.
               if (_stmt.step()) {
                  String rowOwnerHash;
                  if (_stmt.isNull(ownerHashIndex)) {
                     rowOwnerHash = null;
                  } else {
                     rowOwnerHash = _stmt.getText(ownerHashIndex);
                  }

                  String mediaKey;
                  if (_stmt.isNull(mediaKeyIndex)) {
                     mediaKey = null;
                  } else {
                     mediaKey = _stmt.getText(mediaKeyIndex);
                  }

                  String rowPeerUserId;
                  if (_stmt.isNull(peerUserIdIndex)) {
                     rowPeerUserId = null;
                  } else {
                     rowPeerUserId = _stmt.getText(peerUserIdIndex);
                  }

                  String category;
                  if (_stmt.isNull(categoryIndex)) {
                     category = null;
                  } else {
                     category = _stmt.getText(categoryIndex);
                  }

                  String relativePath;
                  if (_stmt.isNull(relativePathIndex)) {
                     relativePath = null;
                  } else {
                     relativePath = _stmt.getText(relativePathIndex);
                  }

                  String mimeType;
                  if (_stmt.isNull(mimeTypeIndex)) {
                     mimeType = null;
                  } else {
                     mimeType = _stmt.getText(mimeTypeIndex);
                  }

                  long byteCount = _stmt.getLong(byteCountIndex);
                  String contentDigest;
                  if (_stmt.isNull(contentDigestIndex)) {
                     contentDigest = null;
                  } else {
                     contentDigest = _stmt.getText(contentDigestIndex);
                  }

                  long lastAccessedAt = _stmt.getLong(lastAccessedAtIndex);
                  boolean inUse;
                  // Flags are stored as integers. Any value whose int cast is non-zero counts as
                  // true, for example 1 is true and 0 is false.
                  if ((int)_stmt.getLong(inUseIndex) != 0) {
                     inUse = true;
                  } else {
                     inUse = false;
                  }

                  boolean explicitlyKept;
                  if ((int)_stmt.getLong(explicitlyKeptIndex) != 0) {
                     explicitlyKept = true;
                  } else {
                     explicitlyKept = false;
                  }

                  // Argument order follows the column lookups: owner, key, peer, category, path,
                  // mime type, byte count, digest, last access, then the two flags.
                  arg = new CachedMediaIndex(rowOwnerHash, mediaKey, rowPeerUserId, category, relativePath, mimeType, byteCount, contentDigest, lastAccessedAt, inUse, explicitlyKept);
               } else {
                  arg = null;
               }
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 4: {
            SqlConnection connection = (SqlConnection)arg;
            // Removes the conversation row for the pair. It leaves message rows untouched; case 6
            // deletes those.
            SqliteStatement _stmt = connection.prepare("DELETE FROM conversation WHERE ownerHash = ? AND peerUserId = ?");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _stmt.step();
               arg = CallMatcher.changeCount(connection);
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 5: {
            SqlConnection connection = (SqlConnection)arg;
            // Uses the same ordering as the trim and the list branches. The id returned here is
            // therefore that of the last element in the default branch's list, when that list is
            // not empty.
            SqliteStatement _stmt = connection.prepare("\n        SELECT serverMessageId FROM message\n        WHERE ownerHash = ? AND peerUserId = ?\n        ORDER BY createdAt DESC, serverSortId DESC, serverMessageId DESC\n        LIMIT 1\n        ");
            String serverMessageId;
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               // The SELECT names only serverMessageId, so column 0 is read directly. An empty
               // result and a NULL id both give null.
               if (_stmt.step() && !_stmt.isNull(0)) {
                  serverMessageId = _stmt.getText(0);
               } else {
                  serverMessageId = null;
               }
            } finally {
               _stmt.close();
            }
            return serverMessageId;
         }
         case 6: {
            SqlConnection connection = (SqlConnection)arg;
            // Deletes every message of the pair with no limit, unlike case 0, which keeps the
            // newest 200.
            SqliteStatement _stmt = connection.prepare("DELETE FROM message WHERE ownerHash = ? AND peerUserId = ?");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _stmt.step();
               arg = CallMatcher.changeCount(connection);
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 7: {
            SqlConnection connection = (SqlConnection)arg;
            // Reads at most one conversation row. A missing row returns null, and the fourteen
            // columns map one-to-one onto CachedConversation.
            SqliteStatement _stmt = connection.prepare("SELECT * FROM conversation WHERE ownerHash = ? AND peerUserId = ? LIMIT 1");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               int ownerHashIndex = ViewFinder.columnIndex(_stmt, "ownerHash");
               int peerUserIdIndex = ViewFinder.columnIndex(_stmt, "peerUserId");
               int latestSyncedAtIndex = ViewFinder.columnIndex(_stmt, "latestSyncedAt");
               int oldestCachedIdIndex = ViewFinder.columnIndex(_stmt, "oldestCachedId");
               int newestCachedIdIndex = ViewFinder.columnIndex(_stmt, "newestCachedId");
               int hasMoreBeforeIndex = ViewFinder.columnIndex(_stmt, "hasMoreBefore");
               int nextBeforeIdIndex = ViewFinder.columnIndex(_stmt, "nextBeforeId");
               int syncCursorIndex = ViewFinder.columnIndex(_stmt, "syncCursor");
               int conversationVersionIndex = ViewFinder.columnIndex(_stmt, "conversationVersion");
               int serverTimeSecondsIndex = ViewFinder.columnIndex(_stmt, "serverTimeSeconds");
               int conversationJsonIndex = ViewFinder.columnIndex(_stmt, "conversationJson");
               int conversationListSyncedAtIndex = ViewFinder.columnIndex(_stmt, "conversationListSyncedAt");
               int localReadThroughMessageIdIndex = ViewFinder.columnIndex(_stmt, "localReadThroughMessageId");
               int localReadAtIndex = ViewFinder.columnIndex(_stmt, "localReadAt");
               // Text columns keep NULL as null. latestSyncedAt, serverTimeSeconds,
               // conversationListSyncedAt and localReadAt are read as primitive longs without a
               // null check.
               if (_stmt.step()) {
                  String rowOwnerHash;
                  if (_stmt.isNull(ownerHashIndex)) {
                     rowOwnerHash = null;
                  } else {
                     rowOwnerHash = _stmt.getText(ownerHashIndex);
                  }

                  String rowPeerUserId;
                  if (_stmt.isNull(peerUserIdIndex)) {
                     rowPeerUserId = null;
                  } else {
                     rowPeerUserId = _stmt.getText(peerUserIdIndex);
                  }

                  long latestSyncedAt = _stmt.getLong(latestSyncedAtIndex);
                  String oldestCachedId;
                  if (_stmt.isNull(oldestCachedIdIndex)) {
                     oldestCachedId = null;
                  } else {
                     oldestCachedId = _stmt.getText(oldestCachedIdIndex);
                  }

                  String newestCachedId;
                  if (_stmt.isNull(newestCachedIdIndex)) {
                     newestCachedId = null;
                  } else {
                     newestCachedId = _stmt.getText(newestCachedIdIndex);
                  }

                  boolean hasMoreBefore;
                  // The same non-zero-is-true rule as the media flags applies to hasMoreBefore.
                  if ((int)_stmt.getLong(hasMoreBeforeIndex) != 0) {
                     hasMoreBefore = true;
                  } else {
                     hasMoreBefore = false;
                  }

                  String nextBeforeId;
                  if (_stmt.isNull(nextBeforeIdIndex)) {
                     nextBeforeId = null;
                  } else {
                     nextBeforeId = _stmt.getText(nextBeforeIdIndex);
                  }

                  String syncCursor;
                  if (_stmt.isNull(syncCursorIndex)) {
                     syncCursor = null;
                  } else {
                     syncCursor = _stmt.getText(syncCursorIndex);
                  }

                  String conversationVersion;
                  if (_stmt.isNull(conversationVersionIndex)) {
                     conversationVersion = null;
                  } else {
                     conversationVersion = _stmt.getText(conversationVersionIndex);
                  }

                  long serverTimeSeconds = _stmt.getLong(serverTimeSecondsIndex);
                  String conversationJson;
                  if (_stmt.isNull(conversationJsonIndex)) {
                     conversationJson = null;
                  } else {
                     conversationJson = _stmt.getText(conversationJsonIndex);
                  }

                  long conversationListSyncedAt = _stmt.getLong(conversationListSyncedAtIndex);
                  String localReadThroughMessageId;
                  if (_stmt.isNull(localReadThroughMessageIdIndex)) {
                     localReadThroughMessageId = null;
                  } else {
                     localReadThroughMessageId = _stmt.getText(localReadThroughMessageIdIndex);
                  }

                  long localReadAt = _stmt.getLong(localReadAtIndex);
                  // Argument order matches the column lookup order above, ending with the local
                  // read marker and its timestamp.
                  arg = new CachedConversation(rowOwnerHash, rowPeerUserId, latestSyncedAt, oldestCachedId, newestCachedId, hasMoreBefore, nextBeforeId, syncCursor, conversationVersion, serverTimeSeconds, conversationJson, conversationListSyncedAt, localReadThroughMessageId, localReadAt);
               } else {
                  arg = null;
               }
            } finally {
               _stmt.close();
            }
            return arg;
         }
         case 8: {
            SqlConnection connection = (SqlConnection)arg;
            // Uses the same key pair as case 3's lookup, so a row found there is the row this
            // branch deletes.
            SqliteStatement _stmt = connection.prepare("DELETE FROM media_cache_index WHERE ownerHash = ? AND mediaKey = ?");
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _stmt.step();
               arg = CallMatcher.changeCount(connection);
            } finally {
               _stmt.close();
            }
            return arg;
         }
         // Reached for every queryKind not listed above, so an unexpected kind lists messages
         // instead of failing.
         default: {
            SqlConnection connection = (SqlConnection)arg;
            // The inner query takes the newest 200 rows and the outer query re-sorts them oldest
            // first. For example, with 300 messages the 100 oldest are skipped and the remaining
            // 200 come back in chronological order. With 50 messages, all 50 come back in
            // ascending order.
            SqliteStatement _stmt = connection.prepare("\n        SELECT * FROM (\n            SELECT * FROM message\n            WHERE ownerHash = ? AND peerUserId = ?\n            ORDER BY createdAt DESC, serverSortId DESC, serverMessageId DESC\n            LIMIT ?\n        )\n        ORDER BY createdAt ASC, serverSortId ASC, serverMessageId ASC\n        ");
            ArrayList messages;
            try {
               int _argIndex = 1;
               String ownerHash = this.ownerHash;
               if (ownerHash == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, ownerHash);
               }

               _argIndex = 2;
               String peerUserId = this.peerUserId;
               if (peerUserId == null) {
                  _stmt.bindNull(_argIndex);
               } else {
                  _stmt.bindText(_argIndex, peerUserId);
               }

               _argIndex = 3;
               // The limit is parameter 3 here, because this query has a single filter pair,
               // whereas the trim query has two.
               _stmt.bindLong(_argIndex, 200L);
               int ownerHashIndex = ViewFinder.columnIndex(_stmt, "ownerHash");
               int peerUserIdIndex = ViewFinder.columnIndex(_stmt, "peerUserId");
               int serverMessageIdIndex = ViewFinder.columnIndex(_stmt, "serverMessageId");
               int serverSortIdIndex = ViewFinder.columnIndex(_stmt, "serverSortId");
               int requestIdIndex = ViewFinder.columnIndex(_stmt, "requestId");
               int fromMeIndex = ViewFinder.columnIndex(_stmt, "fromMe");
               int messageTypeIndex = ViewFinder.columnIndex(_stmt, "messageType");
               int payloadIndex = ViewFinder.columnIndex(_stmt, "payload");
               int durationSecondsIndex = ViewFinder.columnIndex(_stmt, "durationSeconds");
               int readIndex = ViewFinder.columnIndex(_stmt, "read");
               int createdAtIndex = ViewFinder.columnIndex(_stmt, "createdAt");
               int updatedAtIndex = ViewFinder.columnIndex(_stmt, "updatedAt");
               int revokedAtIndex = ViewFinder.columnIndex(_stmt, "revokedAt");
               int localStateIndex = ViewFinder.columnIndex(_stmt, "localState");
               int contentHashIndex = ViewFinder.columnIndex(_stmt, "contentHash");
               int etagIndex = ViewFinder.columnIndex(_stmt, "etag");
               int mimeTypeIndex = ViewFinder.columnIndex(_stmt, "mimeType");
               int sizeBytesIndex = ViewFinder.columnIndex(_stmt, "sizeBytes");
               int giftJsonIndex = ViewFinder.columnIndex(_stmt, "giftJson");
               // The list is created inside the try, so an empty result returns an empty list,
               // never null.
               messages = new ArrayList();

               // Each step yields one row in the outer ascending order, and each row becomes one
               // CachedMessage appended in that order.
               while(_stmt.step()) {
                  String rowOwnerHash;
                  if (_stmt.isNull(ownerHashIndex)) {
                     rowOwnerHash = null;
                  } else {
                     rowOwnerHash = _stmt.getText(ownerHashIndex);
                  }

                  String rowPeerUserId;
                  if (_stmt.isNull(peerUserIdIndex)) {
                     rowPeerUserId = null;
                  } else {
                     rowPeerUserId = _stmt.getText(peerUserIdIndex);
                  }

                  String serverMessageId;
                  if (_stmt.isNull(serverMessageIdIndex)) {
                     serverMessageId = null;
                  } else {
                     serverMessageId = _stmt.getText(serverMessageIdIndex);
                  }

                  long serverSortId = _stmt.getLong(serverSortIdIndex);
                  String requestId;
                  if (_stmt.isNull(requestIdIndex)) {
                     requestId = null;
                  } else {
                     requestId = _stmt.getText(requestIdIndex);
                  }

                  boolean fromMe;
                  if ((int)_stmt.getLong(fromMeIndex) != 0) {
                     fromMe = true;
                  } else {
                     fromMe = false;
                  }

                  String messageType;
                  if (_stmt.isNull(messageTypeIndex)) {
                     messageType = null;
                  } else {
                     messageType = _stmt.getText(messageTypeIndex);
                  }

                  String payload;
                  if (_stmt.isNull(payloadIndex)) {
                     payload = null;
                  } else {
                     payload = _stmt.getText(payloadIndex);
                  }

                  // durationSeconds is stored as a long and narrowed to int by the cast.
                  int durationSeconds = (int)_stmt.getLong(durationSecondsIndex);
                  boolean read;
                  if ((int)_stmt.getLong(readIndex) != 0) {
                     read = true;
                  } else {
                     read = false;
                  }

                  long createdAt = _stmt.getLong(createdAtIndex);
                  long updatedAt = _stmt.getLong(updatedAtIndex);
                  // revokedAt is boxed so that a NULL stays distinct from 0, whereas createdAt and
                  // updatedAt are read as primitives.
                  Long revokedAt;
                  if (_stmt.isNull(revokedAtIndex)) {
                     revokedAt = null;
                  } else {
                     revokedAt = _stmt.getLong(revokedAtIndex);
                  }

                  String localState;
                  if (_stmt.isNull(localStateIndex)) {
                     localState = null;
                  } else {
                     localState = _stmt.getText(localStateIndex);
                  }

                  String contentHash;
                  if (_stmt.isNull(contentHashIndex)) {
                     contentHash = null;
                  } else {
                     contentHash = _stmt.getText(contentHashIndex);
                  }

                  String etag;
                  if (_stmt.isNull(etagIndex)) {
                     etag = null;
                  } else {
                     etag = _stmt.getText(etagIndex);
                  }

                  String mimeType;
                  if (_stmt.isNull(mimeTypeIndex)) {
                     mimeType = null;
                  } else {
                     mimeType = _stmt.getText(mimeTypeIndex);
                  }

                  long sizeBytes = _stmt.getLong(sizeBytesIndex);
                  String giftJson;
                  if (_stmt.isNull(giftJsonIndex)) {
                     giftJson = null;
                  } else {
                     giftJson = _stmt.getText(giftJsonIndex);
                  }

                  // Constructor arguments follow the column lookup order, from ownerHash through
                  // giftJson.
                  messages.add(new CachedMessage(rowOwnerHash, rowPeerUserId, serverMessageId, serverSortId, requestId, fromMe, messageType, payload, durationSeconds, read, createdAt, updatedAt, revokedAt, localState, contentHash, etag, mimeType, sizeBytes, giftJson));
               }
            } finally {
               _stmt.close();
            }
            return messages;
         }
      }
   }
}
