package com.obdavio.qinghuan.chat.cache

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteConnection
import app.chat.util.ChatCacheHelper
import app.tasks.SuspendDatabase
import app.tasks.i0_2
import app.tasks.k_2
import chat.cache.ChatCacheStore2
import storage.CloseCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The per-account chat cache: one SQLite file per signed-in account (ownerHash), with the tables
 * declared by [b]'s open delegate. The generated ChatCacheDatabase_Impl supplies the schema, the
 * tracked tables and the store; this class opens the file, brings its schema to the current
 * version and runs blocks on its one connection.
 */
abstract class ChatCacheDatabase : SuspendDatabase() {
    /** The schema callbacks (create, drop, validate, open). */
    abstract fun b(): i0_2

    /** The tables whose changes are tracked. */
    abstract fun a(): k_2

    abstract fun f(): Map<*, *>

    abstract fun e(): Set<*>

    abstract fun c(autoMigrationSpecs: LinkedHashMap<*, *>): List<*>

    abstract fun getCacheStore(): ChatCacheStore2

    /** Open/close state shared by every user of this database. */
    class Session {
        @JvmField val closed = AtomicBoolean(false)
        @JvmField val activeCount = AtomicInteger(0)
        @JvmField var onClose: CloseCallback = CloseCallback { }
    }

    /** Moves the schema from [startVersion] to [endVersion]. */
    class CacheMigration(
        @JvmField val startVersion: Int,
        @JvmField val endVersion: Int,
        private val migrate: (SQLiteConnection, i0_2) -> Unit,
    ) {
        fun migrate(connection: SQLiteConnection, delegate: i0_2) = migrate.invoke(connection, delegate)
    }

    @JvmField val session = Session()
    private lateinit var connection: AndroidSQLiteConnection
    lateinit var invalidationTracker: k_2
        private set

    /** Opens [db]: creates, migrates or validates its schema, then runs the delegate's onOpen. */
    fun init(db: SQLiteDatabase, migrations: List<CacheMigration>) {
        val opened = AndroidSQLiteConnection(db)
        connection = opened
        invalidationTracker = a()
        session.onClose = CloseCallback { opened.close() }
        val delegate = b()
        db.beginTransaction()
        try {
            val current = db.version
            if (current == 0) {
                delegate.createAllTables(opened)
                delegate.onCreate(opened)
            } else if (current != delegate.version) {
                delegate.onPreMigrate(opened)
                var version = current
                while (version < delegate.version) {
                    val step = migrations.firstOrNull { it.startVersion == version && it.endVersion > version } ?: break
                    step.migrate(opened, delegate)
                    version = step.endVersion
                }
                if (version != delegate.version) {
                    // No migration path: the cache is rebuilt empty and refilled from the server.
                    delegate.dropAllTables(opened)
                    delegate.createAllTables(opened)
                }
                delegate.onPostMigrate(opened)
                validate(opened, delegate)
            } else if (storedIdentityHash(opened) != delegate.identityHash) {
                validate(opened, delegate)
            }
            db.version = delegate.version
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        delegate.onOpen(opened)
    }

    private fun storedIdentityHash(connection: SQLiteConnection): String? =
        runCatching {
            connection.prepare("SELECT identity_hash FROM room_master_table WHERE id = 42 LIMIT 1").use {
                if (it.step()) it.getText(0) else null
            }
        }.getOrNull()

    private fun validate(connection: SQLiteConnection, delegate: i0_2) {
        val result = delegate.onValidateSchema(connection)
        check(result.isValid) { "Chat cache schema mismatch: ${result.expectedFoundMsg}" }
        connection.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)").use {
            it.bindText(1, delegate.identityHash)
            it.step()
        }
    }

    /** Marks the tracked tables as attached to the opened connection. */
    fun internalInitInvalidationTracker(connection: SQLiteConnection) {
        invalidationTracker.initialized = true
    }

    /**
     * Runs [block] on the database's connection, one block at a time; with [inTransaction] the
     * block's writes are committed together, or none of them when it throws.
     */
    fun <R> useConnection(readOnly: Boolean, inTransaction: Boolean, block: (SQLiteConnection) -> R): R {
        check(!session.closed.get()) { "The chat cache database is closed" }
        session.activeCount.incrementAndGet()
        try {
            synchronized(connection) {
                val db = connection.db
                if (!inTransaction || db.inTransaction()) return block(connection)
                if (readOnly) db.beginTransactionNonExclusive() else db.beginTransaction()
                try {
                    val result = block(connection)
                    db.setTransactionSuccessful()
                    return result
                } finally {
                    db.endTransaction()
                }
            }
        } finally {
            session.activeCount.decrementAndGet()
        }
    }

    companion object {
        /** The open database of each ownerHash. */
        @JvmField val INSTANCES = ConcurrentHashMap<String, ChatCacheDatabase>()

        /** Opens (or returns the open) database of an ownerHash. */
        @JvmField val limitConfig = ChatCacheHelper(0)

        /** Earlier layouts of the cache are not kept: each step rebuilds the tables empty. */
        private fun rebuild(from: Int, to: Int) = CacheMigration(from, to) { connection, delegate ->
            delegate.dropAllTables(connection)
            delegate.createAllTables(connection)
        }

        @JvmField val MIGRATION_INIT = rebuild(1, 2)
        @JvmField val MIGRATION_V1 = rebuild(2, 3)
        @JvmField val MIGRATION_V2 = rebuild(3, 4)
        @JvmField val MIGRATION_V3 = rebuild(4, 5)
        @JvmField val MIGRATION_V4 = rebuild(5, 6)
    }
}
