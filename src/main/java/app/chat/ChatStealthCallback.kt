/*
 * Handles stealth and blacklist changes for ChatSettingsActivity by kind. Kind 0 toggles the
 * target in the hidden-user set, updates the screen before the request, then saves through the API
 * with a handler that gets the earlier settings; any other kind applies a block result, refreshing
 * caches and a shared counter.
 */
package app.chat

import android.widget.Toast
import app.feed.FeedCache
import app.feed.HomePerson
import app.settings.AlertUtils
import sollatix.PersonCache
import app.social.SharedCounter
import app.callbacks.ApiResultHandler
import app.relations.RelationCache
import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlockResult

class ChatStealthCallback(
    private val activity: ChatSettingsActivity,
    private val target: HomePerson,
    private val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val a = activity
                val c = target
                val hidden = value as Boolean
                val p = c.personId
                // Nothing happens until stealth settings have loaded.
                val old = a.stealthSettings ?: return
                val ids = old.hiddenUserIds.toMutableSet()
                if (hidden) ids.add(p) else ids.remove(p)
                // Stealth mode follows the set: hiding B with {A} gives {A, B} and true, unhiding
                // A from {A} gives an empty set and false.
                val stealthMode = ids.isNotEmpty()
                // hiddenUsers is only filtered against the new set, so a newly hidden id gets no
                // user entry here.
                a.stealthSettings = old.copy(
                    stealthMode,
                    ids,
                    old.hiddenUsers.filter { ids.contains(it.id) }
                )
                a.stealthRequested = true
                a.renderContent()
                a.apiClientLazy.value.saveStealthSettings(
                    stealthMode,
                    ids,
                    ApiResultHandler(
                        a,
                        hidden,
                        old,
                        2
                    )
                )
            }
            else -> {
                val a = activity
                val c = target
                val result = value as ApiResult<*>
                a.blacklistPending = false
                when (result) {
                    is ApiResult.Success -> {
                        val blockResult = result.value as BlockResult
                        a.blacklistState = blockResult.blocked
                        a.lastBlacklistVersion = AlertUtils.blacklistVersion
                        if (blockResult.blocked) {
                            // Only a block updates the person's profile flags; both block and
                            // unblock invalidate the relation and feed caches.
                            PersonCache.updateProfileFlags(c.personId, false, false, null)
                        }
                        RelationCache.invalidate()
                        FeedCache.invalidate()
                        // The counter is bumped under its own lock, so concurrent increments are
                        // not lost.
                        synchronized(SharedCounter) {
                            SharedCounter.count += 1L
                        }
                        Toast.makeText(
                            a,
                            if (blockResult.blocked) "已加入黑名单" else "已移出黑名单",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    is ApiResult.Failure -> a.blacklistError = result.error.userMessage
                }
                a.renderContent()
            }
        }
    }
}
