package app.gate

import android.content.Context
import chat.cache.ChatCacheKeys

/** The credential that opens an account's encrypted chat cache. */
class ChatUpdateGateManager(context: Context) {
    private val keys = ChatCacheKeys(context.applicationContext)

    /** Deletes ownerHash's chat cache key; true when it is gone (or never existed). */
    fun clearOwner(ownerHash: String): Boolean = keys.deleteKeyFiles(ownerHash)
}
