package account.storage

import app.auth.AuthSessionStore
import app.chat.util.ChatCacheHelper
import java.io.File

/**
 * One storage clean-up, run on the guard's executor; true when everything it covers is gone.
 * kind 0 clears the temporary cache (everything directly in cacheDir except the media folder, and
 * that folder's tmp); 1 deletes the signed-in account's offline chat database; 2 clears the
 * account's chat voice cache.
 */
class StorageTask(private val manager: CacheSpaceGuard, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        val appContext = manager.appContext
        val media = File(appContext.cacheDir, "qinghuan-media")
        val account = AuthSessionStore(appContext).loadSession()?.user?.id?.takeIf { it > 0L }
            ?.let { com.bumptech.glide.c_2.s(it) }
        return when (kind) {
            0 -> {
                val entries = appContext.cacheDir.listFiles().orEmpty().filterNot { it.name == "qinghuan-media" } +
                    File(media, "tmp")
                entries.map { !it.exists() || it.deleteRecursively() }.all { it }
            }
            1 -> {
                if (account == null) return false
                ChatCacheHelper.closeDatabase(account)
                ChatCacheHelper.deleteDatabaseFiles(appContext, account)
            }
            else -> {
                if (account == null) return false
                val voice = File(media, "$account/chat-voice")
                !voice.exists() || voice.deleteRecursively()
            }
        }
    }
}
