package app.feed

import account.storage.MigratingSecureStore
import android.content.Context
import app.coroutine.ReferenceAdapter

/**
 * The encounter consume request kept per signed-in owner until the server confirms it, so a retry
 * reuses its request id. Stored encrypted; ReferenceAdapter kinds 5, 6 and 7 encode, decode and
 * validate the record. The legacy file is the quota preferences EncounterQuotaLoader wipes.
 */
internal class NotificationStore(context: Context) {
    val storage = MigratingSecureStore<PendingEncounterConsume>(
        context = context,
        preferencesName = "qinghuan_pending_encounter_consume_v1",
        legacyPreferencesName = "qinghuan_encounter_quota_v1",
        keyPurpose = "encounter_consume",
        encode = { ReferenceAdapter(5).invoke(it) as ByteArray },
        decode = { ReferenceAdapter(6).invoke(it) as PendingEncounterConsume },
        valid = { ReferenceAdapter(7).invoke(it) as Boolean },
        readLegacy = { _, _ -> null },
        clearLegacy = { _, _ -> true },
    )
}
