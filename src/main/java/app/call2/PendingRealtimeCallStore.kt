/*
 * Keeps at most one pending call-create record per account in an encrypted store, plus a
 * per-account corrupt marker in plain preferences, and reports each account as Active, None or
 * Error. Every query goes through readRecordState, which checks the persisted marker first, then a
 * process-wide marker cache, then decodes the secure record. Leftover ciphertext keys with no
 * decodable record turn into a freshly minted Error marker. Most public methods hold the shared
 * LOCK. The clearing paths succeed only when the caller's view matches what is stored, then erase
 * the record and marker and re-read to confirm None.
 */
package app.call2

import account.storage.MigratingSecureStore
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class PendingRealtimeCallStore(context: Context) {
    /**
     * Opened under DOMAIN, the same name handed to the secure store as preferencesName;
     * readRecordState probes schema_, payload_ and iv_ keys and the corrupt marker through it.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(DOMAIN, Context.MODE_PRIVATE)
    /**
     * valid accepts every decoded record, so decode's exact-key check is the only shape gate; the
     * legacy hooks read nothing and report success, so migration never brings data in.
     */
    private val store = MigratingSecureStore(
        context = context,
        preferencesName = DOMAIN,
        legacyPreferencesName = LEGACY_UNSCOPED_DOMAIN,
        keyPurpose = LABEL,
        encode = ::encode,
        decode = ::decode,
        valid = { true },
        readLegacy = ::readLegacy,
        clearLegacy = ::clearLegacy,
    )
    // The name the account purge reads the secure store under.
    internal val records get() = store
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() }

    /**
     * The order matters: the marker outranks the cache, the cache outranks the record, and a
     * readable record outranks any leftover ciphertext keys.
     */
    fun readRecordState(accountId: Long): PendingRealtimeCallRecordState {
        // Ids of zero or below never touch storage, and this fixed marker is neither cached nor
        // persisted.
        if (accountId <= 0L) return PendingRealtimeCallRecordState.Error("invalid_owner")
        val suffix = com.bumptech.glide.c_2.s(accountId)
        // getString can throw when the key holds a non-string value; any failure becomes Error
        // with a token instead of propagating.
        val corruptResult = prefs.runCatching { getString(corruptKey(suffix), null) }
        if (corruptResult.isFailure) {
            return PendingRealtimeCallRecordState.Error(getOrCreateOwnerToken(suffix))
        }
        val corrupt = corruptResult.getOrNull()
        // A persisted marker is mirrored into keyCache, so the account stays in Error even if the
        // preference entry later disappears, until clearOwner drops it.
        if (!corrupt.isNullOrBlank()) return PendingRealtimeCallRecordState.Error(corrupt.also { keyCache[suffix] = it })
        keyCache[suffix]?.let { return PendingRealtimeCallRecordState.Error(it) }
        // Tells a missing record apart from one that is present but unreadable.
        val ciphertextPresent = prefs.runCatching {
            listOf(
                "schema_$suffix",
                "payload_$suffix",
                "iv_$suffix",
            ).any(::contains)
        }
        if (ciphertextPresent.isFailure) return PendingRealtimeCallRecordState.Error(getOrCreateOwnerToken(suffix))
        // A decodable record is Active whatever the probe found.
        val record = store.read(accountId)
        if (record != null) return PendingRealtimeCallRecordState.Active(record)
        // getOrThrow cannot throw here, because a failed probe has already returned.
        if (!ciphertextPresent.getOrThrow()) return PendingRealtimeCallRecordState.None
        // Ciphertext keys exist but store.read gave null, so the account is marked corrupt with
        // the cached token or a newly minted one.
        return PendingRealtimeCallRecordState.Error(getOrCreateOwnerToken(suffix))
    }

    /**
     * Reduces the record state to the snapshot that dispatch logic compares against.
     */
    fun snapshot(accountId: Long): PendingCallCreateState = synchronized(LOCK) {
        readRecordState(accountId).snapshot
    }

    fun findMatchingRecord(
        accountId: Long,
        snapshot: PendingCallCreateState,
    ): PendingRealtimeCallCreate? = synchronized(LOCK) {
        // Only a Pending snapshot can match; None or Corrupt returns null without reading storage.
        val pending = snapshot as? Pending ?: return@synchronized null
        when (
            val recordState = readRecordState(accountId)
        ) {
            is PendingRealtimeCallRecordState.Active -> recordState.record.takeIf {
                it.requestId == pending.requestId
            }

            is PendingRealtimeCallRecordState.Error,
            PendingRealtimeCallRecordState.None -> null
        }
    }

    fun currentPendingRecord(accountId: Long): PendingRealtimeCallCreate? = synchronized(LOCK) {
        when (
            val recordState = readRecordState(accountId)
        ) {
            is PendingRealtimeCallRecordState.Active -> recordState.record
            is PendingRealtimeCallRecordState.Error,
            PendingRealtimeCallRecordState.None -> null
        }
    }

    /**
     * On a matching requestId this clears the stored entry and the corrupt marker, and returns
     * true only if each step succeeds and the account reads back as None. The && chain stops at
     * the first false, so a mismatch leaves storage untouched.
     */
    fun isCurrentRequest(
        accountId: Long,
        requestId: String,
    ): Boolean = synchronized(LOCK) {
        (readRecordState(accountId) as? PendingRealtimeCallRecordState.Active)
            ?.record
            ?.requestId == requestId &&
            store.clearEntry(accountId) &&
            clearOwner(accountId) &&
            readRecordState(accountId) is PendingRealtimeCallRecordState.None
    }

    /**
     * Removes only the corrupt marker, not the record, and takes no lock itself; the calls inside
     * this class run under LOCK. A non-positive id returns false.
     */
    fun clearOwner(accountId: Long): Boolean {
        if (accountId <= 0L) return false
        val suffix = com.bumptech.glide.c_2.s(accountId)
        val key = corruptKey(suffix)
        // commit is synchronous, so the contains re-check sees its result; the cached marker is
        // dropped only when both agree.
        val cleared = prefs.edit().remove(key).commit() && !prefs.contains(key)
        if (cleared) keyCache.remove(suffix)
        return cleared
    }

    fun matchesDispatch(
        accountId: Long,
        dispatch: PendingCallCreateState,
    ): Boolean = synchronized(LOCK) {
        // Error matches only a Corrupt dispatch carrying the same marker: stored Error("abc") with
        // Corrupt("abc") proceeds to clearing, while Corrupt("xyz") does not.
        val matched = when (val recordState = readRecordState(accountId)) {
            is PendingRealtimeCallRecordState.Active ->
                (dispatch as? Pending)?.requestId == recordState.record.requestId
            // With no record there is nothing to clear; only the dispatch has to agree.
            is PendingRealtimeCallRecordState.None ->
                return@synchronized dispatch == NoneState.INSTANCE.state
            is PendingRealtimeCallRecordState.Error ->
                (dispatch as? Corrupt)?.marker == recordState.marker
        }
        // The owner is cleared only after the dispatch agrees and the stored record is cleared, and must
        // read back as None afterwards.
        matched &&
            store.clearAccount(accountId) &&
            clearOwner(accountId) &&
            readRecordState(accountId) is PendingRealtimeCallRecordState.None
    }

    fun applyDispatch(
        accountId: Long,
        dispatch: PendingCallCreateState,
        offline: Boolean,
    ): PendingCallCreateDecision = synchronized(LOCK) {
        // Combines the dispatch-time state, the current stored snapshot and the offline flag under
        // LOCK.
        PendingCallCreateMachine.apply(dispatch, readRecordState(accountId).snapshot, offline)
    }

    /**
     * How the create intent read at dispatch compares with the one stored now; the main screen
     * branches on the order of [PresenceStatus]. [reported]: the server reported a call (the main
     * screen only asks with one).
     */
    fun checkState(
        accountId: Long,
        dispatch: PendingCallCreateState,
        reported: Boolean,
    ): PresenceStatus = synchronized(LOCK) {
        val stored = readRecordState(accountId).snapshot
        when {
            // Any inequality is CHANGED before the stored kind is examined; equal snapshots are
            // then classified by kind.
            dispatch != stored -> PresenceStatus.CHANGED
            stored is Pending -> PresenceStatus.PENDING
            stored is Corrupt -> PresenceStatus.CORRUPT
            else -> PresenceStatus.CONFIRMED_ABSENT
        }
    }

    /**
     * Returns the cached token when present; otherwise it caches a lowercase random UUID and
     * commits it as the marker, so the cache keeps the account in Error for this process even if
     * the write does not persist.
     */
    private fun getOrCreateOwnerToken(suffix: String): String {
        keyCache[suffix]?.let { return it }
        return UUID.randomUUID()
            .toString()
            .lowercase(Locale.ROOT)
            .also { keyCache[suffix] = it }
            .also { prefs.edit().remove(corruptKey(suffix)).putString(corruptKey(suffix), it).commit() }
    }

    /**
     * Writes version 1 and the five record fields as UTF-8 JSON; the key set must equal
     * payloadKeys or decode rejects it.
     */
    private fun encode(record: PendingRealtimeCallCreate): ByteArray =
        JSONObject()
            .put("version", 1)
            .put("requestId", record.requestId)
            .put("targetUserId", record.targetUserId)
            .put("mode", record.mode)
            .put("startedAtSeconds", record.startedAtSeconds)
            .put("terminationRequested", record.terminationRequested)
            .toString()
            .toByteArray(Charsets.UTF_8)

    private fun decode(bytes: ByteArray): PendingRealtimeCallCreate {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // Requires an exact key-set match, so a missing or extra key throws
        // IllegalArgumentException; version must be present, but its value is not read.
        require(json.keys().asSequence().toSet() == payloadKeys)
        return PendingRealtimeCallCreate(
            json.getString("requestId"),
            json.getString("targetUserId"),
            json.getString("mode"),
            json.getLong("startedAtSeconds"),
            json.getBoolean("terminationRequested"),
        )
    }

    // This domain has no legacy data to migrate.
    private fun readLegacy(legacyPrefs: SharedPreferences, accountId: Long): PendingRealtimeCallCreate? = null

    private fun clearLegacy(legacyPrefs: SharedPreferences, accountId: Long): Boolean = true

    companion object {
        const val DOMAIN = "qinghuan_pending_realtime_call_create_v1"
        const val LEGACY_UNSCOPED_DOMAIN = "qinghuan_pending_realtime_call_create_legacy_none_v1"
        const val LABEL = "call_create"
        /**
         * Lives in the companion, so every instance serializes its locked operations on the same
         * object.
         */
        val LOCK = Any()
        val payloadKeys = setOf(
            "version",
            "requestId",
            "targetUserId",
            "mode",
            "startedAtSeconds",
            "terminationRequested",
        )
        /**
         * Shared by all instances in the process and keyed by account suffix, so a marker cached
         * by one instance keeps the account in Error for the others.
         */
        val keyCache = LinkedHashMap<String, String>()

        fun corruptKey(suffix: String): String = "corrupt_$suffix"

    }
}
