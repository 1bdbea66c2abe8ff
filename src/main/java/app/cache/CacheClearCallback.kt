package app.cache

import account.storage.CacheSpaceGuard
import app.coroutine.ReferenceAdapter

/** Hands the outcome of clearing a cache, on the main thread, to the screen's completion action. */
class CacheClearCallback(
    private val success: Boolean,
    private val guard: CacheSpaceGuard,
    private val action: ReferenceAdapter,
) : Runnable {
    override fun run() {
        action.invoke(success)
    }
}
