/*
 * Wipes locally stored account data (coin and payout entries, call history, chat preferences and
 * chat text, interactions, discovery preferences, sessions, pending items, settings, the blacklist
 * mirror, notification, privacy and teenager switches, avatar files, profile and auth state) and
 * returns true only if all of it succeeded. Each step's result is combined as step && ok, with the
 * step on the left, so one failure never short-circuits the steps after it. Stores that expose a
 * lock are cleared while holding that lock.
 */
package app.splash

import android.content.Context
import sollatix.DiscoveryPreferences
import sollatix.PendingSollatixStore
import sollatix.clearLocalState
import app.chat.ChatTextKey
import app.chat.ChatTextStore
import app.glide.NamedThreadFactory
import app.json.JsonCodec
import app.settings.BlacklistMirrorStore
import app.settings.SettingsRepository
import app.settings.SocialSettingsStore
import messages.inbox.SessionStore
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class LocalDataCleaner {
    companion object {
        /**
         * One worker thread, so cleanup jobs submitted here run one at a time in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(6))

        /**
         * Runs synchronously on the caller's thread; commit() is used instead of apply() so each
         * write's success is known and can be folded into the result.
         */
        fun clearLocalData(context: Context): Boolean {
            // Payout fields are committed separately and their result is folded into ok by the
            // next step.
            val payoutCleared = context.getSharedPreferences("qinghuan_local_assets_v1", Context.MODE_PRIVATE).edit()
                .remove("payout_name").remove("payout_account").commit()
            var ok = context.getSharedPreferences("qinghuan_local_assets_v1", Context.MODE_PRIVATE).edit()
                .remove("coins").remove("last_recharge").remove("revenue_points").remove("coin_transactions_v1")
                .remove("withdraw_logs_v1").commit() && payoutCleared
            ok = context.getSharedPreferences(
                "qinghuan_local_call_history_v1",
                Context.MODE_PRIVATE
            ).edit().clear().commit() && ok
            ok = context.applicationContext.getSharedPreferences(
                "qinghuan_chat_preferences_v1",
                Context.MODE_PRIVATE
            ).edit().clear().commit() && ok
            val chatSnapshot =
                context.applicationContext.getSharedPreferences("qinghuan_chat_snapshot", Context.MODE_PRIVATE)
            // An empty snapshot counts as success without a write; otherwise it must be cleared by
            // a successful commit.
            ok = (chatSnapshot.all.isEmpty() || chatSnapshot.edit().clear().commit()) && ok
            val chatStore = ChatTextStore(context)
            ok = synchronized(ChatTextStore.LOCK) {
                // If reading the keys throws, the whole chat text step reports failure.
                val keys = runCatching { chatStore.prefs.all.keys.toList() }.getOrNull()
                if (keys == null) {
                    false
                } else if (keys.isEmpty()) {
                    true
                } else {
                    val parsedKeys = LinkedHashSet<ChatTextKey>()
                    val legacyKeys = ArrayList<String>()
                    keys.forEach { key ->
                        parsedKeys += ChatTextStore.parseKey(key) ?: run {
                            legacyKeys += key
                            return@forEach
                        }
                    }
                    // Every parsed key is visited, even after an earlier failure.
                    var migrated = true
                    parsedKeys.forEach { migrated = chatStore.isMigrated(it) && migrated }
                    // Parsed keys are never removed here; with no legacy keys nothing is written
                    // and the result is just the migration check.
                    if (legacyKeys.isEmpty()) {
                        migrated
                    } else {
                        val editor = chatStore.prefs.edit()
                        legacyKeys.forEach { editor.remove(it) }
                        // Success needs the commit, every legacy key absent on re-read, and every
                        // parsed key migrated; e.g. keys {a parsed and migrated, x unparsed} give
                        // true only if x is really gone.
                        editor.commit() && legacyKeys.none { chatStore.prefs.contains(it) } && migrated
                    }
                }
            } && ok
            ok = context.applicationContext.getSharedPreferences(
                "qinghuan_dynamic_interactions_v1",
                Context.MODE_PRIVATE
            ).edit().clear().commit() && ok
            val applicationContext = context.applicationContext
            // Opened without using the results.
            applicationContext.applicationContext.getSharedPreferences("qinghuan_auth_session_v1", Context.MODE_PRIVATE)
            JsonCodec()
            applicationContext.getSharedPreferences("qinghuan_discovery_preferences_v2", Context.MODE_PRIVATE)
            val discovery =
                applicationContext.getSharedPreferences("qinghuan_discovery_preferences_v1", Context.MODE_PRIVATE)
            ok = synchronized(DiscoveryPreferences.LOCK) {
                runCatching {
                    // Reads as empty || (clear && empty): an already empty store passes without
                    // writing, a clear must leave it empty, and any exception yields false.
                    discovery.all.isEmpty() || discovery.edit().clear().commit() && discovery.all.isEmpty()
                }.getOrDefault(false) && ok
            }
            // Sessions, the settings repository and the blacklist mirror are cleared while holding
            // their own locks; no lock is taken here for the pending store.
            val sessions = SessionStore(context)
            ok = synchronized(SessionStore.LOCK) {
                sessions.clearLocalState() && ok
            }
            ok = PendingSollatixStore(context).clearLocalState() && ok
            val settings = SocialSettingsStore(context).repository
            ok = synchronized(SettingsRepository.LOCK) {
                settings.clearAllLocalData("anonymous") && ok
            }
            val appContext = context.applicationContext
            val privacy = appContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
            val blacklist = BlacklistMirrorStore(appContext)
            ok = synchronized(BlacklistMirrorStore.lock) {
                blacklist.clearAllLocalData("anonymous") && ok
            }
            // Only notification, city-privacy and teenager keys are removed, in three commits each
            // folded into ok; other entries in this file stay.
            ok = privacy.edit().remove("notify_message").remove("notify_sound").remove("notify_vibrate").remove(
                    "notify_call"
                ).remove("notify_dial_tone").remove("notify_incoming_tone").commit() && ok
            ok = privacy.edit().remove("privacy_hide_city").commit() && ok
            ok = privacy.edit().remove("teenager_enabled").remove("teenager_pin_digest")
                .commit() && ok
            val avatarFiles = arrayOf(
                File(context.filesDir, "profile/avatar.jpg"),
                File(context.filesDir, "profile/avatar.jpg.tmp")
            )
            // A missing file counts as cleared; all stops at the first failed delete, so the .tmp
            // file is not tried if avatar.jpg cannot be deleted.
            ok = avatarFiles.all { !it.exists() || it.delete() } && ok
            ok = context.applicationContext.getSharedPreferences("qinghuan_local_profile_v1", Context.MODE_PRIVATE)
                .edit().clear().commit() && ok
            // Auth state is cleared last and evaluated before ok, so it runs even after earlier
            // failures.
            return context.applicationContext.getSharedPreferences("qinghuan_auth_state_v1", Context.MODE_PRIVATE)
                .edit().clear().commit() && ok
        }
    }
}
