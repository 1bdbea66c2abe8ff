package sollatix

import account.storage.MigratingSecureStore
import android.content.Context

internal class PendingRecommendationStore(context: Context) {
    /**
     * Reads the v2 file; readLegacy migrates v1 entries and clearLegacy removes them.
     */
    internal val store = MigratingSecureStore(
        context = context,
        currentPreferencesName = "qinghuan_pending_person_recommendation_v2",
        legacyPreferencesName = "qinghuan_pending_person_recommendation_v1",
        purpose = "person_recommendation",
        encode = this::encode,
        decode = this::decode,
        associatedData = RecommendationSettingValidator::aad,
        migrateLegacy = this::readLegacy,
        clearLegacy = this::clearLegacy,
    )

    companion object {
        val REQUIRED_KEYS = listOf("request", "target", "dismissed")
        val KNOWN_KEYS = setOf("version", "requestId", "targetUserId", "dismissed")

        // Owner 42 and target "7" give "42_7".
        fun entryKey(ownerUserId: Long, targetUserId: String): String = "${ownerUserId}_$targetUserId"
    }
}
