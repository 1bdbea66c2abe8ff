/*
 * Packs many small callbacks into one function object: the constructor's kind picks a branch of
 * invoke, and prefix is the one string each branch depends on, serving as a key prefix, a post id,
 * a mode value, a date text or an owner hash. Most branches up to 12 return a Boolean or a
 * nullable Pair for map entries, keys and posts, while kind 6 returns a changed settings copy and
 * kind 13 parses a date. Kinds 14 and up, including the default branch, run SQLite queries on the
 * connection passed as the argument and map rows into cache records or counts. The only state is
 * the two constructor fields, so the caller must pass an argument of the type its kind expects.
 */
package app.feed

import account.storage.StorageReset
import app.settings.SocialPrivateState
import chat.cache.CachedConversation
import chat.cache.CachedMediaIndex
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * target-free design: invoke casts entry to the type its branch needs, so an argument of the wrong
 * type throws ClassCastException instead of yielding a default result.
 */
class CacheQueryFunction(
    private val prefix: String,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(entry: Any?): Any? {
        return when (kind) {
            // Keeps a map entry only when its String key begins with prefix and its value is a
            // String; a non-String key throws on the cast rather than returning false.
            0 -> {
                val loveEntry = entry as Map.Entry<*, *>
                val key =
                    loveEntry.key as String
                key.startsWith(prefix) && loveEntry.value is String
            }

            // Turns an entry into (key without prefix, value as text), or null when only blanks
            // remain. With prefix "p_", key "p_x" and value 5 give ("x", "5"), and key "p_" gives
            // null. A key lacking the prefix is kept whole, and a null value becomes the text
            // "null".
            1 -> {
                val loveEntry = entry as Map.Entry<*, *>
                val key =
                    loveEntry.key as String
                val value = loveEntry.value
                key.removePrefix(prefix).takeIf { it.isNotBlank() }?.let { it to "$value" }
            }

            // Same test as kind 0: a String key starting with prefix and a String value.
            2 -> {
                val loveEntry = entry as Map.Entry<*, *>
                val key =
                    loveEntry.key as String
                key.startsWith(prefix) &&
                    loveEntry.value is String
            }

            // Same mapping as kind 1, including keeping whole keys when the prefix is absent.
            3 -> {
                val loveEntry = entry as Map.Entry<*, *>
                val key =
                    loveEntry.key as String
                val value = loveEntry.value
                key.removePrefix(prefix).takeIf { it.isNotBlank() }?.let { it to "$value" }
            }

            // The bar after prefix keeps keys that merely share its start from matching: with
            // prefix "a", "a|1" passes but "ab|1" does not.
            4 -> {
                val key = entry as String
                key.startsWith("$prefix|")
            }

            // Matches a post by exact id, so prefix is compared whole here, not as a start.
            5 -> {
                val post =
                    entry as DynamicPost
                post.postId == prefix
            }

            // Returns a changed copy rather than a Boolean: prefix "image" clears pendingVoice,
            // and any other value turns stealth off.
            6 -> {
                val socialState =
                    entry as SocialPrivateState
                if (prefix == "image") {
                    socialState.copy(pendingVoice = null)
                } else {
                    socialState.copy(stealth = false)
                }
            }

            // Matches by ending: keys ending in prefix or "_anonymous", plus any key listed in
            // StorageReset.notifySettingKeys whatever its ending.
            7 -> {
                val key = entry as String
                key.endsWith(prefix) ||
                    key.endsWith("_anonymous") ||
                    key in StorageReset.notifySettingKeys
            }

            // Like kind 7 but without the notifySettingKeys list, so those keys match only when
            // their ending does.
            8 -> {
                val key = entry as String
                key.endsWith(prefix) ||
                    key.endsWith("_anonymous")
            }

            // Start-based form of kind 8: keys beginning with prefix or with "anonymous_".
            9 -> {
                val key = entry as String
                key.startsWith(prefix) ||
                    key.startsWith("anonymous_")
            }

            // The underscores on both sides tie prefix to a whole segment: with prefix "42",
            // "request_42_x" and "message_42_y" match, but "request_421_x" does not.
            10 -> {
                val key = entry as String
                key.startsWith("request_${prefix}_") ||
                    key.startsWith("message_${prefix}_")
            }

            // Same whole-segment rule for keys shaped user_<prefix>_...
            11 -> {
                val key = entry as String
                key.startsWith("user_${prefix}_")
            }

            // Plain start test with no separator, so prefix "4" also matches a key that starts
            // with "42".
            12 -> {
                val key = entry as String
                key.startsWith(prefix)
            }

            // Here entry is the pattern and prefix the text; only the first 10 characters of
            // prefix are parsed, so anything after them is ignored, and a 16-character text is cut
            // to 10. Strict parsing inside runCatching means a parse failure or a bad pattern
            // yields null, and a match yields a Date.
            13 -> {
                val pattern = entry as String
                runCatching {
                    SimpleDateFormat(
                        pattern,
                        Locale.CHINA,
                    ).apply { isLenient = false }
                        .parse(prefix.take(10))
                }.getOrNull()
            }

            14 -> {
                // Reads every chat-voice index row of the owner whose hash is prefix, least
                // recently accessed first and, among equal access times, largest first.
                val db = entry as androidx.sqlite.SQLiteConnection
                val smt =
                    db.prepare(
                        "\n        SELECT * FROM media_cache_index\n        WHERE ownerHash = ? AND category = ?\n        ORDER BY lastAccessedAt ASC, byteCount DESC\n        ",
                    )
                // Collected rows, returned after the statement is closed; empty when the owner has
                // no voice entries.
                val ptr = mutableListOf<CachedMediaIndex>()
                try {
                    smt.bindText(1, prefix)
                    smt.bindText(2, "chat-voice")
                    // Column positions are resolved by name once, before stepping, so the loop
                    // reads by index and does not depend on the order in which SELECT * returns
                    // columns.
                    val _cursorIndexOfOwnerHash = sqlhelper.ViewFinder.columnIndex(smt, "ownerHash")
                    val _cursorIndexOfMediaKey = sqlhelper.ViewFinder.columnIndex(smt, "mediaKey")
                    val _cursorIndexOfPeerUserId = sqlhelper.ViewFinder.columnIndex(smt, "peerUserId")
                    val _cursorIndexOfCategory = sqlhelper.ViewFinder.columnIndex(smt, "category")
                    val _cursorIndexOfRelativePath = sqlhelper.ViewFinder.columnIndex(smt, "relativePath")
                    val _cursorIndexOfMimeType = sqlhelper.ViewFinder.columnIndex(smt, "mimeType")
                    val _cursorIndexOfByteCount = sqlhelper.ViewFinder.columnIndex(smt, "byteCount")
                    val _cursorIndexOfContentDigest = sqlhelper.ViewFinder.columnIndex(smt, "contentDigest")
                    val _cursorIndexOfLastAccessedAt = sqlhelper.ViewFinder.columnIndex(smt, "lastAccessedAt")
                    val _cursorIndexOfInUse = sqlhelper.ViewFinder.columnIndex(smt, "inUse")
                    val _cursorIndexOfExplicitlyKept = sqlhelper.ViewFinder.columnIndex(smt, "explicitlyKept")
                    // Each step moves to the next row; step returns false after the last one,
                    // which ends the loop.
                    while (smt.step()) {
                        val _tmpOwnerHash: String?
                        if (smt.isNull(_cursorIndexOfOwnerHash)) {
                            _tmpOwnerHash = null
                        } else {
                            _tmpOwnerHash = smt.getText(_cursorIndexOfOwnerHash)
                        }
                        val _tmpMediaKey: String?
                        if (smt.isNull(_cursorIndexOfMediaKey)) {
                            _tmpMediaKey = null
                        } else {
                            _tmpMediaKey = smt.getText(_cursorIndexOfMediaKey)
                        }
                        val _tmpPeerUserId: String?
                        if (smt.isNull(_cursorIndexOfPeerUserId)) {
                            _tmpPeerUserId = null
                        } else {
                            _tmpPeerUserId = smt.getText(_cursorIndexOfPeerUserId)
                        }
                        val _tmpCategory: String?
                        if (smt.isNull(_cursorIndexOfCategory)) {
                            _tmpCategory = null
                        } else {
                            _tmpCategory = smt.getText(_cursorIndexOfCategory)
                        }
                        val _tmpRelativePath: String?
                        if (smt.isNull(_cursorIndexOfRelativePath)) {
                            _tmpRelativePath = null
                        } else {
                            _tmpRelativePath = smt.getText(_cursorIndexOfRelativePath)
                        }
                        val _tmpMimeType: String?
                        if (smt.isNull(_cursorIndexOfMimeType)) {
                            _tmpMimeType = null
                        } else {
                            _tmpMimeType = smt.getText(_cursorIndexOfMimeType)
                        }
                        val _tmpByteCount: Long
                        _tmpByteCount = smt.getLong(_cursorIndexOfByteCount)
                        val _tmpContentDigest: String?
                        if (smt.isNull(_cursorIndexOfContentDigest)) {
                            _tmpContentDigest = null
                        } else {
                            _tmpContentDigest = smt.getText(_cursorIndexOfContentDigest)
                        }
                        val _tmpLastAccessedAt: Long
                        _tmpLastAccessedAt = smt.getLong(_cursorIndexOfLastAccessedAt)
                        // Flags are stored as integers; any non-zero value reads as true.
                        val _tmpInUse: Boolean
                        val _tmp: Int
                        _tmp = smt.getLong(_cursorIndexOfInUse).toInt()
                        _tmpInUse = _tmp != 0
                        val _tmpExplicitlyKept: Boolean
                        val _tmp_1: Int
                        _tmp_1 = smt.getLong(_cursorIndexOfExplicitlyKept).toInt()
                        _tmpExplicitlyKept = _tmp_1 != 0
                        // peerUserId is the only text column allowed to stay null; a NULL in any
                        // asserted column throws NullPointerException, and the finally block still
                        // closes the statement.
                        ptr.add(
                            CachedMediaIndex(
                                ownerHash = _tmpOwnerHash!!,
                                mediaKey = _tmpMediaKey!!,
                                peerUserId = _tmpPeerUserId,
                                category = _tmpCategory!!,
                                relativePath = _tmpRelativePath!!,
                                mimeType = _tmpMimeType!!,
                                byteCount = _tmpByteCount,
                                contentDigest = _tmpContentDigest!!,
                                lastAccessedAt = _tmpLastAccessedAt,
                                inUse = _tmpInUse,
                                explicitlyKept = _tmpExplicitlyKept,
                            ),
                        )
                    }
                } finally {
                    // Runs on success and on any exception, so the prepared statement is released
                    // either way.
                    smt.close()
                }
                ptr
            }

            15 -> {
                // Counts the queued sends for the owner whose hash is prefix.
                val connection = entry as androidx.sqlite.SQLiteConnection
                val statement =
                    connection.prepare(
                        "SELECT COUNT(*) FROM pending_send WHERE ownerHash = ?",
                    )
                try {
                    if (prefix == null) statement.bindNull(1) else statement.bindText(1, prefix)
                    // A COUNT query yields one row; the 0 fallback covers a step that finds none.
                    // The Long count is narrowed to Int.
                    if (statement.step()) statement.getLong(0).toInt() else 0
                } finally {
                    statement.close()
                }
            }

            16 -> {
                // Counts the owner's media entries that are either in use or explicitly kept; a
                // row with both flags set counts once.
                val db = entry as androidx.sqlite.SQLiteConnection
                val smt =
                    db.prepare(
                        "\n        SELECT COUNT(*) FROM media_cache_index\n        WHERE ownerHash = ? AND (inUse = 1 OR explicitlyKept = 1)\n        ",
                    )
                try {
                    smt.bindText(1, prefix)
                    if (smt.step()) smt.getLong(0).toInt() else 0
                } finally {
                    smt.close()
                }
            }

            else -> {
                // Default branch for every kind not listed above: loads the owner's conversations,
                // leaving out rows whose conversationJson is empty text; rows where it is NULL are
                // left out too, since comparing NULL never matches.
                val connection = entry as androidx.sqlite.SQLiteConnection
                val statement =
                    connection.prepare(
                        "\n        SELECT * FROM conversation\n        WHERE ownerHash = ? AND conversationJson != ''\n        ",
                    )
                val items = mutableListOf<CachedConversation>()
                try {
                    if (prefix == null) {
                        statement.bindNull(1)
                    } else {
                        statement.bindText(
                            1,
                            prefix,
                        )
                    }
                    // Column positions are found by name once before the loop, as in kind 14.
                    val _cursorIndexOfOwnerHash =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "ownerHash",
                        )
                    val _cursorIndexOfPeerUserId =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "peerUserId",
                        )
                    val _cursorIndexOfLatestSyncedAt =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "latestSyncedAt",
                        )
                    val _cursorIndexOfOldestCachedId =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "oldestCachedId",
                        )
                    val _cursorIndexOfNewestCachedId =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "newestCachedId",
                        )
                    val _cursorIndexOfHasMoreBefore =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "hasMoreBefore",
                        )
                    val _cursorIndexOfNextBeforeId =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "nextBeforeId",
                        )
                    val _cursorIndexOfSyncCursor =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "syncCursor",
                        )
                    val _cursorIndexOfConversationVersion =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "conversationVersion",
                        )
                    val _cursorIndexOfServerTimeSeconds =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "serverTimeSeconds",
                        )
                    val _cursorIndexOfConversationJson =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "conversationJson",
                        )
                    val _cursorIndexOfConversationListSyncedAt =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "conversationListSyncedAt",
                        )
                    val _cursorIndexOfLocalReadThroughMessageId =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "localReadThroughMessageId",
                        )
                    val _cursorIndexOfLocalReadAt =
                        sqlhelper.ViewFinder.columnIndex(
                            statement,
                            "localReadAt",
                        )
                    // One CachedConversation is built per row; the loop ends when step finds no
                    // further row.
                    while (statement.step()) {
                        val _tmpOwnerHash: String?
                        if (statement.isNull(_cursorIndexOfOwnerHash)) {
                            _tmpOwnerHash = null
                        } else {
                            _tmpOwnerHash =
                                statement.getText(_cursorIndexOfOwnerHash)
                        }
                        val _tmpPeerUserId: String?
                        if (statement.isNull(_cursorIndexOfPeerUserId)) {
                            _tmpPeerUserId = null
                        } else {
                            _tmpPeerUserId =
                                statement.getText(_cursorIndexOfPeerUserId)
                        }
                        val _tmpLatestSyncedAt: Long
                        _tmpLatestSyncedAt =
                            statement.getLong(_cursorIndexOfLatestSyncedAt)
                        val _tmpOldestCachedId: String?
                        if (statement.isNull(_cursorIndexOfOldestCachedId)) {
                            _tmpOldestCachedId = null
                        } else {
                            _tmpOldestCachedId =
                                statement.getText(_cursorIndexOfOldestCachedId)
                        }
                        val _tmpNewestCachedId: String?
                        if (statement.isNull(_cursorIndexOfNewestCachedId)) {
                            _tmpNewestCachedId = null
                        } else {
                            _tmpNewestCachedId =
                                statement.getText(_cursorIndexOfNewestCachedId)
                        }
                        // hasMoreBefore is stored as an integer; non-zero reads as true.
                        val _tmpHasMoreBefore: Boolean
                        val _tmp: Int
                        _tmp =
                            statement.getLong(_cursorIndexOfHasMoreBefore).toInt()
                        _tmpHasMoreBefore = _tmp != 0
                        val _tmpNextBeforeId: String?
                        if (statement.isNull(_cursorIndexOfNextBeforeId)) {
                            _tmpNextBeforeId = null
                        } else {
                            _tmpNextBeforeId =
                                statement.getText(_cursorIndexOfNextBeforeId)
                        }
                        val _tmpSyncCursor: String?
                        if (statement.isNull(_cursorIndexOfSyncCursor)) {
                            _tmpSyncCursor = null
                        } else {
                            _tmpSyncCursor =
                                statement.getText(_cursorIndexOfSyncCursor)
                        }
                        val _tmpConversationVersion: String?
                        if (statement.isNull(_cursorIndexOfConversationVersion)) {
                            _tmpConversationVersion = null
                        } else {
                            _tmpConversationVersion =
                                statement.getText(_cursorIndexOfConversationVersion)
                        }
                        val _tmpServerTimeSeconds: Long
                        _tmpServerTimeSeconds =
                            statement.getLong(_cursorIndexOfServerTimeSeconds)
                        val _tmpConversationJson: String?
                        if (statement.isNull(_cursorIndexOfConversationJson)) {
                            _tmpConversationJson = null
                        } else {
                            _tmpConversationJson =
                                statement.getText(_cursorIndexOfConversationJson)
                        }
                        val _tmpConversationListSyncedAt: Long
                        _tmpConversationListSyncedAt =
                            statement.getLong(_cursorIndexOfConversationListSyncedAt)
                        val _tmpLocalReadThroughMessageId: String?
                        if (statement.isNull(_cursorIndexOfLocalReadThroughMessageId)) {
                            _tmpLocalReadThroughMessageId = null
                        } else {
                            _tmpLocalReadThroughMessageId =
                                statement.getText(_cursorIndexOfLocalReadThroughMessageId)
                        }
                        val _tmpLocalReadAt: Long
                        _tmpLocalReadAt = statement.getLong(_cursorIndexOfLocalReadAt)
                        // Arguments are positional, so their order must follow
                        // CachedConversation's constructor. The four cursor and id fields stay
                        // nullable; a NULL in any asserted column throws, and the statement is
                        // still closed.
                        items +=
                            CachedConversation(
                                _tmpOwnerHash!!,
                                _tmpPeerUserId!!,
                                _tmpLatestSyncedAt,
                                _tmpOldestCachedId,
                                _tmpNewestCachedId,
                                _tmpHasMoreBefore,
                                _tmpNextBeforeId,
                                _tmpSyncCursor,
                                _tmpConversationVersion!!,
                                _tmpServerTimeSeconds,
                                _tmpConversationJson!!,
                                _tmpConversationListSyncedAt,
                                _tmpLocalReadThroughMessageId!!,
                                _tmpLocalReadAt,
                            )
                    }
                } finally {
                    statement.close()
                }
                // Empty list when the owner has no matching conversation.
                items
            }
        }
    }
}
