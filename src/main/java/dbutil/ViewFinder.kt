package dbutil

import android.content.Context
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** Builds the per-account chat cache database (R8 name of the database builder entry point). */
object ViewFinder {
    @JvmStatic
    fun newBuilder(context: Context, name: String): Builder = Builder(context, name)

    class Builder(private val context: Context, private val name: String) {
        var openHelperFactory: SupportOpenHelperFactory? = null
        private val migrations = ArrayList<ChatCacheDatabase.CacheMigration>()

        fun addMigrations(vararg migrations: ChatCacheDatabase.CacheMigration): Builder {
            this.migrations += migrations
            return this
        }

        /** Opens the file and brings its schema to the current version before returning. */
        fun build(): ChatCacheDatabase {
            val factory = checkNotNull(openHelperFactory) { "An open helper factory is required" }
            val database = ChatCacheDatabase_Impl()
            database.init(factory.open(context, name), migrations)
            return database
        }
    }
}
