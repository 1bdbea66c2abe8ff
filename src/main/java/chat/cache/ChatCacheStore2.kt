/*
 * Wraps either a chat cache database, whose five adapter slots each get a RecordInsertAdapter, or
 * a task runner with only the fifth slot set. Each query method casts the held object to the
 * database type and passes c_2.u a query object tagged with a fixed number, so these methods need
 * the database constructor.
 */
package chat.cache

import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import app.feed.CacheQueryFunction
import defaults.DefaultValues
import tasks.TaskRunner

/**
 * Holds either a chat cache database with its statement adapters, or a task runner.
 */
class ChatCacheStore2 {
    /**
     * Typed Any because it stores either constructor argument, so the query methods throw
     * ClassCastException when it holds a TaskRunner.
     */
    val database: Any
    var firstAdapter: Any? = null
    var secondAdapter: Any? = null
    var thirdAdapter: Any? = null
    var fourthAdapter: Any? = null
    var fifthAdapter: Any? = null

    constructor(database: ChatCacheDatabase_Impl) {
        this.database = database
        firstAdapter = RecordInsertAdapter(0)
        secondAdapter = RecordInsertAdapter(1)
        thirdAdapter = RecordInsertAdapter(2)
        fourthAdapter = RecordInsertAdapter(3)
        fifthAdapter = RecordInsertAdapter(4)
    }

    /**
     * The first four adapter slots stay null here.
     */
    constructor(taskRunner: TaskRunner) {
        database = taskRunner
        fifthAdapter = DefaultValues.INSTANCE
    }

    fun queryRecord(ownerId: String, peerId: String): CachedConversation? {
        return c_2.u(database as ChatCacheDatabase_Impl, true, false, CacheQuery(ownerId, peerId, 7)) as CachedConversation?
    }

    fun deleteRecord(ownerId: String, peerId: String) {
        // The result is cast to Int and then discarded.
        c_2.u(database as ChatCacheDatabase_Impl, false, true, CacheQuery(ownerId, peerId, 8)) as Int
    }

    fun countRecords(ownerId: String): Int {
        return c_2.u(database as ChatCacheDatabase_Impl, true, false, CacheQueryFunction(ownerId, 15)) as Int
    }

    /** Media rows of the owner that are in use or explicitly kept. */
    fun countRetainedRows(ownerId: String): Int {
        return c_2.u(database as ChatCacheDatabase_Impl, true, false, CacheQueryFunction(ownerId, 16)) as Int
    }
}
