/*
 * A Runnable that opens the cache database for the account named by cacheDir and runs a CacheQuery
 * for one peer with the value 1. Any failure is caught and dropped, so the caller learns nothing
 * about the result.
 */
package chat.cache

import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl

class ReadUpdateTask(
    val owner: ChatSendQueue,
    val cacheDir: Long,
    val peerUserId: String,
) : Runnable {
    override fun run() {
        runCatching {
            // This builds the owner hash the same way ChatCacheStore.currentAccount builds it from
            // the user id, so both open the same per-account database.
            val ownerHash = c_2.s(cacheDir)
            val context1 = ChatCacheDatabase.limitConfig.getDatabase(owner.appContext, ownerHash).getCacheStore()
            // Runs the statement as a write inside a transaction.
            c_2.u(context1.database as ChatCacheDatabase_Impl, false, true, CacheQuery(ownerHash, peerUserId, 1)) as Int
        }
    }
}
