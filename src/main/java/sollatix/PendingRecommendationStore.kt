/*
 * Keeps a pending person recommendation for each owner in a MigratingSecureStore and carries over
 * records from the plain v1 preferences file. The store gets encode and decode, which both go
 * through ReferenceAdapter, plus the validator and the legacy read and clear hooks defined here.
 */
package sollatix

import account.storage.MigratingSecureStore
import android.content.Context
import android.content.SharedPreferences
import app.coroutine.ReferenceAdapter

internal class PendingRecommendationStore(context: Context) {
    internal val store = MigratingSecureStore(
        context = context,
        preferencesName = "qinghuan_pending_person_recommendation_v2",
        legacyPreferencesName = "qinghuan_pending_person_recommendation_v1",
        keyPurpose = "person_recommendation",
        encode = this::encode,
        decode = this::decode,
        valid = RecommendationSettingValidator::valid,
        readLegacy = this::readLegacy,
        clearLegacy = this::clearLegacy,
    )

    private fun encode(value: PendingRecommendationSetting): ByteArray = ReferenceAdapter(10).invoke(value) as ByteArray

    private fun decode(bytes: ByteArray): PendingRecommendationSetting = ReferenceAdapter(11).invoke(bytes) as PendingRecommendationSetting

    /** v1 kept "<owner>_request", "<owner>_target" and "<owner>_dismissed" in plain preferences. */
    private fun readLegacy(preferences: SharedPreferences, ownerUserId: Long): PendingRecommendationSetting? {
        // A legacy record needs both the request and target strings, and a missing one gives null.
        // For owner 42 the keys are 42_request, 42_target and 42_dismissed; dismissed defaults to
        // false.
        val requestId = preferences.getString(entryKey(ownerUserId, "request"), null) ?: return null
        val targetUserId = preferences.getString(entryKey(ownerUserId, "target"), null) ?: return null
        return PendingRecommendationSetting(requestId, targetUserId, preferences.getBoolean(entryKey(ownerUserId, "dismissed"), false))
    }

    /**
     * Removes all three REQUIRED_KEYS entries for the owner in one edit and returns the commit
     * result.
     */
    private fun clearLegacy(preferences: SharedPreferences, ownerUserId: Long): Boolean =
        preferences.edit().apply { REQUIRED_KEYS.forEach { remove(entryKey(ownerUserId, it)) } }.commit()

    companion object {
        val REQUIRED_KEYS = listOf("request", "target", "dismissed")
        val KNOWN_KEYS = setOf("version", "requestId", "targetUserId", "dismissed")

        // Joins the owner id and the suffix with an underscore, for example 42 and "target" give
        // 42_target.
        fun entryKey(ownerUserId: Long, targetUserId: String): String = "${ownerUserId}_$targetUserId"
    }
}
