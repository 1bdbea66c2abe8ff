/*
 * Runnable steps for the splash screen, chosen by step: show consent, run the pending account
 * purge, start launch checks, or handle the version-check and session-validation timeouts. The
 * purge step reads the pending-purge marker, runs every storage target for the recorded owner,
 * clears that owner's local auth session, deletes the marker, and posts the outcome to the UI
 * thread through TaskRunnable. A failure at any stage skips the later stages and yields
 * IncompleteUserPurge naming what failed, leaving the marker in place. Timeout steps cancel the
 * outstanding request and continue launch only if that check is still enabled and the activity is
 * not already leaving.
 */
package app.splash

import account.storage.CacheOwner
import account.storage.CleanupComplete
import account.storage.CompletePurge
import account.storage.EmptyCacheOwner
import account.storage.IncompletePurge
import account.storage.IncompleteUserPurge
import account.storage.PurgeNone
import account.storage.PendingPurgeStore
import account.storage.StorageReset
import account.storage.UnreadableCacheOwner
import app.auth.AuthSessionStore
import app.call2.RealtimeSyncLifecycle
import app.call.AppHelper
import app.tasks.TaskRunnable
import androidx.core.app.NotificationManagerCompat
import cleanup.SessionCleanup
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.SplashActivity
import app.chat.util.ChatCacheHelper
import com.obdavio.qinghuan.network.ApiRequestHandle

class SplashStepRunner(val activity: SplashActivity, val step: Int) :
    Runnable {

    override fun run() {
        when (step) {
            0 -> activity.showConsentDialog()
            1 -> {
                val appContext = activity.applicationContext.applicationContext
                val purgeStore = PendingPurgeStore(appContext)
                // Read once up front; it decides below whether the session is cleared by
                // clearSession or inline under the session lock.
                val consentPending = activity.applicationContext
                    .getSharedPreferences("qinghuan_privacy_consent_v1", 0)
                    .getInt("accepted_version", 0) < 6
                // The marker is read under PendingPurgeStore.LOCK; EmptyCacheOwner means nothing
                // to purge, and an unreadable marker is reported as a failed pending_purge_marker
                // with no owner.
                val state = synchronized(PendingPurgeStore.LOCK) {
                    purgeStore.readPendingPurge()
                }
                val outcome = when (state) {
                    EmptyCacheOwner -> PurgeNone
                    UnreadableCacheOwner -> IncompleteUserPurge(
                        ownerUserId = null,
                        failedTargets = setOf("pending_purge_marker")
                    )

                    is CacheOwner -> {
                        val currentUserId = state.userId
                        val storage = StorageReset(appContext)
                        // A non-positive user id is not treated as an owner: no target runs and
                        // the purge fails on authenticated_owner.
                        val purge = if (currentUserId <= 0L) {
                            IncompletePurge("", emptySet(), setOf("authenticated_owner"))
                        } else {
                            val ownerKey = currentUserId.toString()
                            val chatKey = c_2.s(currentUserId)
                            // linkedMapOf keeps insertion order, so targets run in the listed
                            // order and cleared and failed keep that order; every target runs even
                            // after an earlier one fails.
                            val targets = linkedMapOf<String, () -> Boolean>(
                                "chat_database_and_key" to { storage.clearChatDatabase(chatKey) },
                                "call_recovery" to { storage.clearCallRecovery(currentUserId, chatKey) },
                                "pending_call_create" to { storage.clearPendingCallCreate(currentUserId) },
                                "owner_preferences" to { storage.clearOwnerPreferences(ownerKey) },
                                "unscoped_sensitive_preferences" to { storage.clearUnscopedSensitivePreferences() },
                                "profile_avatar" to { storage.clearProfileAvatar(currentUserId) },
                                "owner_files" to { storage.clearOwnerFiles(ownerKey) },
                                "owner_voice_cache" to { storage.clearOwnerVoiceCache(chatKey) },
                                "unscoped_sensitive_files" to { storage.clearUnscopedSensitiveFiles() }
                            )
                            val cleared = LinkedHashSet<String>()
                            val failed = LinkedHashSet<String>()
                            // A target that throws counts as failed.
                            for ((target, task) in targets) {
                                // A task returning false is recorded the same as one that throws;
                                // e.g. if only owner_files fails, failed is {owner_files} and the
                                // other eight are in cleared.
                                if (runCatching { task() }.getOrDefault(false)) {
                                    cleared.add(target)
                                } else {
                                    failed.add(target)
                                }
                            }
                            // CompletePurge only when no target failed.
                            if (failed.isEmpty()) {
                                CompletePurge(chatKey, cleared)
                            } else {
                                IncompletePurge(chatKey, cleared, failed)
                            }
                        }
                        // Failed targets are passed through, and the session and marker are left
                        // untouched.
                        if (purge is IncompletePurge) {
                            IncompleteUserPurge(currentUserId, purge.failedTargets)
                        } else {
                            val sessionStore = AuthSessionStore(appContext)
                            val sessionUserId = sessionStore.readSession()?.user?.id
                            // The session is cleared only if it belongs to the purged owner; no
                            // session, or one for another user, counts as already done.
                            val sessionCleared = if (sessionUserId != null && sessionUserId == currentUserId) {
                                if (!consentPending) {
                                    sessionStore.clearSession()
                                } else {
                                    synchronized(AuthSessionStore.LOCK) {
                                        // The session is re-read under the lock so the decision
                                        // uses its current state, not the one checked above.
                                        val user = sessionStore.readSession()?.user
                                        if (user == null) {
                                            // If the session is gone, success requires the session
                                            // preferences to be empty.
                                            sessionStore.prefs.all.isEmpty()
                                        } else if (user.id == currentUserId && currentUserId > 0L &&
                                            AppHelper.endOwnedCall(sessionStore.appContext, currentUserId)
                                        ) {
                                            // Reached only after endOwnedCall succeeded for this
                                            // owner; database files, preferences, cache,
                                            // notifications, realtime sync and session cleanup are
                                            // handled, but only the preferences result decides
                                            // success.
                                            ChatCacheHelper.deleteDatabaseFiles(sessionStore.appContext, c_2.s(currentUserId))
                                            val prefsCleared = sessionStore.prefs.edit().clear().commit() &&
                                                sessionStore.prefs.all.isEmpty()
                                            AuthSessionStore.sessionCache.clear()
                                            val notifications =
                                                NotificationManagerCompat.from(sessionStore.appContext.applicationContext)
                                            notifications.cancel(null, 4301)
                                            notifications.cancel(null, 4302)
                                            RealtimeSyncLifecycle.dispatchToMain(sessionStore.appContext)
                                            SessionCleanup.clear(sessionStore.appContext, currentUserId)
                                            prefsCleared
                                        } else {
                                            false
                                        }
                                    }
                                }
                            } else {
                                true
                            }
                            if (!sessionCleared) {
                                IncompleteUserPurge(currentUserId, setOf("local_auth_session"))
                            } else {
                                // The marker is re-read under its lock and deleted only if it
                                // still names this owner; an already empty marker counts as
                                // success, while one for another user or an unreadable one counts
                                // as failure.
                                val markerCleared = synchronized(PendingPurgeStore.LOCK) {
                                    when (val currentState = purgeStore.readPendingPurge()) {
                                        EmptyCacheOwner -> true
                                        is CacheOwner -> if (currentState.userId == currentUserId) {
                                            purgeStore.file.delete()
                                            // Success is judged by reading the marker back, not by
                                            // the return value of delete().
                                            purgeStore.readPendingPurge() == EmptyCacheOwner
                                        } else false

                                        UnreadableCacheOwner -> false
                                    }
                                }
                                if (!markerCleared) {
                                    IncompleteUserPurge(currentUserId, setOf("pending_purge_marker"))
                                } else {
                                    CleanupComplete(currentUserId)
                                }
                            }
                        }
                    }
                }
                // The outcome, whichever branch produced it, is delivered on the UI thread.
                activity.runOnUiThread(TaskRunnable(activity, outcome, 14))
            }

            2 -> activity.startLaunchChecks()
            // Version-check timeout: gives up on the request and continues launch, unless the
            // check is disabled or the activity is already navigating or finishing.
            3 -> if (activity.versionCheck.isEnabled && !activity.navigating && !activity.isFinishing) {
                activity.versionRequest.cancel()
                activity.versionRequest = ApiRequestHandle.NONE
                activity.navigateToNextScreen()
            }

            else -> if (activity.sessionValidation.isEnabled && !activity.navigating && !activity.isFinishing) {
                // Any other step is the session-validation timeout, handled the same way with the
                // user request.
                activity.userRequest.cancel()
                activity.userRequest = ApiRequestHandle.NONE
                activity.navigateToNextScreen()
            }
        }
    }
}
