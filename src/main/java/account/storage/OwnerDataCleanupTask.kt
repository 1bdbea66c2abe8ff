/*
 * Removes the locally stored data of one account, identified by ownerHash, with one slice of that
 * data per task chosen by mode: the chat database, the per-account preference stores, private
 * media files, or cached media. invoke runs the chosen slice at once on the calling thread and
 * returns a Boolean, true only when every step reported success and, where the code re-checks,
 * nothing matching is left. The class reads its Context from host. Where a store is guarded by a
 * shared lock, the cleanup takes that same lock, so it is serialized with other code that locks on
 * it.
 */
package account.storage

import android.content.Context
import android.os.Handler
import android.os.Looper
import sollatix.DiscoveryPreferences
import sollatix.FetchFailed
import sollatix.PendingSollatixStore
import sollatix.PendingRecommendationStore
import sollatix.RecommendationRepository
import sollatix.RecommendedPeopleCache
import app.callback3.PendingWithdrawalStore
import app.chat.ChatRepository
import app.chat.ChatTextStore
import app.chat.ConversationSettingStore
import app.chat.PendingConversationReadStore
import app.dispatch.DispatchHolder
import app.feed.ConversationReadValidator
import app.feed.DynamicDismissStore
import app.feed.DynamicFeedCache
import app.feed.HistoryRepository
import app.gate.ChatUpdateGateManager
import app.profile.RemoteProfileStore
import app.settings.NotificationMirrorStore
import app.settings.PendingNotificationStore
import app.settings.PendingPrivacyStore
import app.settings.PendingRevokeStore
import app.settings.PendingTeenagerStore
import app.settings.SocialSettingsStore
import callbacks.PendingGiftStore
import com.bumptech.glide.c_2
import app.chat.util.ChatCacheHelper
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.ApiFailure
import java.io.File
import messages.inbox.SessionStore

/**
 * Implements a zero-argument function type, so a task can be handed to any code that expects () ->
 * Any?. The result is always a Boolean, boxed as Any?.
 */
internal class OwnerDataCleanupTask(
    private val host: StorageReset,
    private val ownerHash: String,
    private val mode: Int,
) : () -> Any? {

    // mode 0: chat database, 1: per-account stores, 2: private media, else: cached media
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val context = host.appContext
                return synchronized(ChatCacheDatabase) {
                    // The owner's database is closed before its file is deleted, while the
                    // ChatCacheDatabase lock is held.
                    ChatCacheHelper.closeDatabase(ownerHash)
                    val databaseName = "qinghuan-chat-${ownerHash}.db"
                    val databaseFile = context.getDatabasePath(databaseName)
                    val ownerDatabaseDeleted = context.deleteDatabase(databaseName)
                    // A false result from deleteDatabase still counts as removed when the file is
                    // already absent.
                    val ownerDatabaseRemoved = ownerDatabaseDeleted || !databaseFile.exists()
                    // every sidecar is attempted, even after a failed one
                    val databaseSidecarsRemoved = listOf("-wal", "-shm", "-journal").map { suffix ->
                        val sidecar = File(databaseFile.absolutePath + suffix)
                        // A sidecar that does not exist counts as removed, so an account that
                        // never wrote a WAL or journal file still passes.
                        !sidecar.exists() || sidecar.delete()
                    }.all { it }
                    // The stored credential for this owner is cleared as part of the same slice,
                    // and its result counts toward success.
                    val credentialRemoved = ChatUpdateGateManager(context.applicationContext).clearOwner(ownerHash)
                    // The result is checked once more against the disk: the main file and all
                    // three sidecars must be absent after the deletes.
                    val clearedDatabase = ownerDatabaseRemoved &&
                        databaseSidecarsRemoved &&
                        credentialRemoved &&
                        !databaseFile.exists() &&
                        listOf("-wal", "-shm", "-journal").none { suffix ->
                            File(databaseFile.absolutePath + suffix).exists()
                        }
                    clearedDatabase
                }
            }
            1 -> return isAllDataCleared()
            2 -> {
                val context = host.appContext
                val socialMediaRoot = File(context.filesDir, "social_media/$ownerHash")
                val ownerChatMediaRoot = File(context.filesDir, "chat_media/$ownerHash")
                // loose files lying directly in the media roots
                val privateMediaRemoved = listOf("chat_media", "social_media").all { root ->
                    val dir = File(context.filesDir, root)
                    // A missing root directory makes listFiles return null, which counts as
                    // nothing to delete. Only plain files lying directly in the root are deleted
                    // here, while subdirectories such as the per-owner roots are left to the next
                    // step.
                    val deletedOwnerFiles = dir.listFiles()
                        ?.filter(File::isFile)
                        ?.all(StorageReset::deleteQuietly)
                        ?: true
                    // The second listing confirms that no plain file remains. A null listing
                    // compares unequal to true, so it passes.
                    deletedOwnerFiles && dir.listFiles()?.any(File::isFile) != true
                }
                // map runs both deletions before all checks the results, so the social media root
                // is still attempted when deleting the chat media root fails.
                val ownerRootsRemoved = listOf(ownerChatMediaRoot, socialMediaRoot)
                    .map(StorageReset::deleteQuietly)
                    .all { it }
                return ownerRootsRemoved && privateMediaRemoved
            }
            else -> {
                val context = host.appContext
                val cacheDir = context.cacheDir
                val mediaRoot = File(cacheDir, "qinghuan-media/$ownerHash")
                val tmpDir = File(cacheDir, "qinghuan-media/tmp")
                // Temporary files belong to this owner when their name starts with the hash and a
                // dash. For ownerHash 42, the file 42-abc matches but 420-abc does not.
                val ownerTmpFiles = tmpDir.listFiles()
                    ?.filter { it.name.startsWith("$ownerHash-") }
                    .orEmpty()
                val deleted = StorageReset.deleteQuietly(mediaRoot) &&
                    ownerTmpFiles.all(StorageReset::deleteQuietly) &&
                    (tmpDir.listFiles()?.none { it.name.startsWith("$ownerHash-") } ?: true)
                return deleted
            }
        }
    }

    private fun isAllDataCleared(): Boolean {
        // For ownerHash 42, the two forms are "42_" and "_42", and each is passed to a matcher per
        // preference file.
        val ownerKeyPrefix = "${ownerHash}_"
        val ownerScopeSuffix = "_$ownerHash"
        // every preference file is cleaned, even after a failed one
        val localPrefsCleared = listOf(
            ScopedPreferences("qinghuan_remote_profile_v2", HistoryRepository(ownerHash, 11)),
            ScopedPreferences("qinghuan_local_settings_v1", HistoryRepository(ownerScopeSuffix, 7)),
            ScopedPreferences("qinghuan_social_preferences_v1", HistoryRepository(ownerScopeSuffix, 8)),
            ScopedPreferences("qinghuan_notification_mirror_v1", HistoryRepository(ownerKeyPrefix, 9)),
            ScopedPreferences("qinghuan_pending_notification_setting_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_privacy_setting_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_teenager_mode_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_session_revoke_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_person_recommendation_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_dynamic_dismiss_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_encounter_consume_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_conversation_setting_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_conversation_read_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_chat_media_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_gift_send_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_offline_push_replay_v1", HistoryRepository(ownerKeyPrefix, 12)),
            ScopedPreferences("qinghuan_pending_chat_text_v1", HistoryRepository(ownerHash, 10)),
        ).map { prefs ->
            val preferences = host.appContext.getSharedPreferences(prefs.name, Context.MODE_PRIVATE)
            // The matching keys are collected first, so the editor never removes keys while the
            // map is still being read.
            val keysToRemove = preferences.all.keys.filter(prefs.matches)
            // A file with no matching key counts as cleared without writing. Otherwise the commit
            // must succeed, and a fresh read must show no matching key.
            keysToRemove.isEmpty() || preferences.edit().also { editor ->
                keysToRemove.forEach(editor::remove)
            }.commit() && preferences.all.keys.none(prefs.matches)
        }.all { it }
        // A hash that is not a positive number, such as "abc" or "0", returns false here. The
        // preference files above have already been cleaned by then, but none of the stores below
        // are touched.
        val userId = ownerHash.toLongOrNull()?.takeIf { it > 0 } ?: return false
        val chatTextStore = ChatTextStore(host.appContext)
        val pendingTextCleared = synchronized(ChatTextStore.lock) {
            val accountScope = c_2.s(userId)
            // Current-format keys are matched by one of the known prefixes followed by the account
            // scope and an underscore. Legacy keys are matched by the account id parsed out of
            // each key.
            val aKeys = chatTextStore.preferences.all.keys.filter { key ->
                ChatTextStore.keyPrefixes.any { prefix -> key.startsWith(prefix + accountScope + "_") }
            }
            val bKeys = chatTextStore.legacyPreferences.all.keys.filter { key ->
                ChatTextStore.parseLegacyKey(key)?.accountId == userId
            }
            // Both key sets and the stored key are removed in separate steps before the results
            // are combined, so one failure does not skip the others.
            val aCleared = ChatTextStore.removeKeys(chatTextStore.preferences, aKeys)
            val bCleared = ChatTextStore.removeKeys(chatTextStore.legacyPreferences, bKeys)
            val pendingTextTableCleared = KeystoreAesCipher.deleteKey("pending_text", accountScope)
            aCleared && bCleared && pendingTextTableCleared
        }
        val discoveryPreferences = DiscoveryPreferences(host.appContext)
        val discoveryPreferencesCleared = synchronized(DiscoveryPreferences.LOCK) {
            val accountScope = c_2.s(userId)
            // The owner state and the stored key are both attempted, and both must succeed.
            val ownerStateCleared = discoveryPreferences.clearOwnerState(accountScope)
            val discoveryTableCleared = KeystoreAesCipher.deleteKey("discovery_preferences", accountScope)
            ownerStateCleared && discoveryTableCleared
        }
        val callbacks = ArrayList<(FetchFailed) -> Unit>()
        val recommendationCachesCleared = synchronized(RecommendationRepository.lock) {
            // The account is recorded in clearedAccounts while the lock is held.
            RecommendationRepository.clearedAccounts.add(userId)
            // drop in-flight loads of this account and collect their waiting callbacks
            RecommendationRepository.pendingLoads.keys.filter { it.ownerUserId == userId }.forEach { key ->
                RecommendationRepository.pendingLoads.remove(key)?.callbacks?.let { callbacks.addAll(it) }
            }
            // The result of clearOwnerCache becomes the value of the synchronized block.
            RecommendedPeopleCache(host.appContext.applicationContext).clearOwnerCache(userId)
        }
        // The callbacks are collected inside the lock but called only after it is released.
        if (callbacks.isNotEmpty()) {
            val finalResult = FetchFailed(
                ApiFailure.Unauthorized("账号本机数据已清理"),
                null,
            )
            // The callbacks run later on the main looper, possibly after this method has returned,
            // and they all receive the same FetchFailed instance.
            Handler(Looper.getMainLooper()).post {
                callbacks.forEach { callback ->
                    callback(finalResult)
                }
            }
        }
        val dynamicFeedCleared = DynamicFeedCache.clearCache(host.appContext, userId)
        val conversationSettingStore = ConversationSettingStore(host.appContext)
        val conversationSettingCleared = synchronized(ConversationSettingStore.lock) {
            val accountScope = c_2.s(userId)
            // These steps are chained with &&, so each one runs only when the previous one
            // reported success.
            conversationSettingStore.clearAccountScope(accountScope) &&
                conversationSettingStore.clearLegacyOwner(userId.toString()) &&
                KeystoreAesCipher.deleteKey("conversation_setting", accountScope)
        }
        // Each of the following stores is called once with the numeric id, whatever the earlier
        // results were, and each result is kept for the final check.
        val chatCleared = ChatRepository(host.appContext).clearAccount(userId)
        val socialSettingsCleared = SocialSettingsStore(host.appContext).clearAccount(userId)
        val remoteProfileCleared = RemoteProfileStore(host.appContext).isStateValid(userId)
        val dispatchCleared = DispatchHolder(host.appContext).isBlocked(userId)
        val sessionCleared = SessionStore(host.appContext).clearAccount(userId)
        val conversationReadCleared = PendingConversationReadStore(host.appContext).clearConversation(userId)
        val revokeCleared = PendingRevokeStore(host.appContext).revokeSession(userId)
        val giftCleared = PendingGiftStore(host.appContext).clearForUser(userId)
        val privacyCleared = PendingPrivacyStore(host.appContext).discardPendingPrivacy(userId)
        val sollatixCleared = PendingSollatixStore(host.appContext).clearUser(userId)
        val mirrorCleared = NotificationMirrorStore(host.appContext).removeMirror(userId)
        val notificationCleared = PendingNotificationStore(host.appContext).hasPending(userId)
        val teenagerCleared = PendingTeenagerStore(host.appContext).isEnabledFor(userId)
        val recommendationCleared = PendingRecommendationStore(host.appContext).store.clearAccount(userId)
        val dismissCleared = DynamicDismissStore(host.appContext).store.clearAccount(userId)
        val readValidatorCleared = ConversationReadValidator(host.appContext).store.clearAccount(userId)
        val withdrawalCleared = PendingWithdrawalStore(host.appContext).clearPending(userId)
        // Every step must have reported true. All values have already been computed at this point,
        // so the && order here does not change which steps ran.
        return localPrefsCleared && pendingTextCleared && discoveryPreferencesCleared &&
            recommendationCachesCleared && dynamicFeedCleared && conversationSettingCleared &&
            chatCleared && socialSettingsCleared && remoteProfileCleared && dispatchCleared &&
            sessionCleared && conversationReadCleared && revokeCleared && giftCleared &&
            privacyCleared && teenagerCleared && sollatixCleared && mirrorCleared &&
            notificationCleared && recommendationCleared && dismissCleared && readValidatorCleared &&
            withdrawalCleared
    }
}
