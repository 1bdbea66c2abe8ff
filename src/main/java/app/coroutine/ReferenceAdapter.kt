/*
 * Implements a single Function1 class that stands in for many function references, chosen by the
 * integer kind fixed at construction. Every constructor ends in the FunctionReferenceImpl
 * superclass with arity, receiver, owner class, name and JVM signature. Bound constructors carry a
 * receiver such as an activity or tracker; the unbound one takes a singleton picked by
 * unboundTarget. invoke switches on kind: some branches act on the receiver, while others encode
 * pending records to UTF-8 JSON bytes, decode them back under strict key and version checks, or
 * validate them against id patterns. Each encoder and its matching decoder must agree on the key
 * set and version 1.
 */
package app.coroutine

import sollatix.PendingRecommendationSetting
import sollatix.PendingRecommendationStore
import sollatix.ProfilePhotoPage
import sollatix.RecommendationSettingValidator
import android.content.Intent
import app.call2.CallIntentMatcher
import app.call2.PendingRealtimeCallCreate
import app.call2.PendingRealtimeCallStore
import app.feed.DynamicDismissStore
import app.feed.EncounterConsumeStore
import app.feed.PendingDismissRestore
import app.feed.PendingDismissSet
import app.feed.PendingDynamicDismiss
import app.feed.PendingDynamicDismissValidator
import app.feed.PendingEncounterConsume
import app.feed.PendingEncounterConsumeValidator
import app.profile.InterestTags as LabelProvider
import app.tasks.TableInvalidationTracker
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.people.UserProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity
import com.obdavio.qinghuan.settings.StorageManagementActivity
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/** Function reference shared by several call sites; [kind] selects the target. */
class ReferenceAdapter : FunctionReferenceImpl, Function1<Any?, Any?> {
    /**
     * Selects the invoke branch and the metadata reported to the superclass, so it must match the
     * constructor's target choice.
     */
    @JvmField
    val kind: Int

    /**
     * Unbound form: receiver and metadata come from unboundTarget, so only kinds listed there get
     * specific metadata.
     */
    constructor(kind: Int) : this(kind, unboundTarget(kind))

    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        kind: Int
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.kind = kind
    }

    /**
     * Bound form: the given receiver is stored in the superclass and read back through receiver in
     * branches such as 0, 1, 8, 13 and 19 to 22.
     */
    constructor(receiver: Any?, kind: Int) : this(kind, boundTarget(receiver, kind))

    /**
     * Every reference built here has arity 1 and flags 0, matching the single parameter of invoke.
     */
    private constructor(kind: Int, target: Target) :
        super(1, target.receiver, target.owner, target.name, target.signature, 0) {
        this.kind = kind
    }

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                (receiver as CancellableTask).cancel(p1 as Throwable?)
                Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val tableIds = p1 as Set<Int>
                // Observers are copied under the tracker's lock and notified after it is released,
                // so callbacks run without the lock held and changes to the map during
                // notification do not affect the loop.
                val tracker = receiver as TableInvalidationTracker
                val lock = tracker.lock
                lock.lock()
                val observers = try {
                    tracker.observers.values.toList()
                } finally {
                    lock.unlock()
                }
                for (observer in observers) {
                    observer.onInvalidated(tableIds)
                }
                Unit
            }
            2 -> {
                // Any subtype other than PendingDismissSet is written as "restore" with only
                // version, action and requestId. For example, PendingDismissSet with label "r1",
                // forum "f9" and dismissed true gives version 1, action "set", requestId "r1",
                // forumId "f9", dismissed true.
                val pending = p1 as PendingDynamicDismiss
                val json = JSONObject().put("version", 1)
                    .put("action", if (pending !is PendingDismissSet) "restore" else "set")
                    .put("requestId", pending.label)
                if (pending is PendingDismissSet) {
                    json.put("forumId", pending.forumId)
                    json.put("dismissed", pending.dismissed)
                }
                json.toString().toByteArray(Charsets.UTF_8)
            }
            3 -> {
                val json = JSONObject(String(p1 as ByteArray, Charsets.UTF_8))
                // Failures surface as IllegalArgumentException from require, IllegalStateException
                // from error, or JSONException from parsing or the getters.
                require(json.getInt("version") == 1)
                when (json.getString("action")) {
                    "set" -> {
                        // Set equality rejects payloads with missing or extra keys, not just
                        // missing ones.
                        require(keysOf(json) == DynamicDismissStore.setKeys)
                        val requestId = json.getString("requestId")
                        val forumId = json.getString("forumId")
                        val dismissed = json.getBoolean("dismissed")
                        PendingDismissSet(requestId, forumId, dismissed)
                    }
                    "restore" -> {
                        require(keysOf(json) == DynamicDismissStore.restoreKeys)
                        PendingDismissRestore(json.getString("requestId"))
                    }
                    else -> error("Unknown dynamic-dismiss action")
                }
            }
            // Kinds 4 and 7 validate the record rather than serialize it.
            4 -> PendingDynamicDismissValidator.valid(p1 as PendingDynamicDismiss)
            5 -> {
                val pending = p1 as PendingEncounterConsume
                JSONObject().put("version", 1).put("requestId", pending.requestId)
                    .put("targetUserId", pending.targetUserId)
                    .toString().toByteArray(Charsets.UTF_8)
            }
            6 -> {
                val json = JSONObject(String(p1 as ByteArray, Charsets.UTF_8))
                // Keys are checked before version, so a payload with extra keys fails even when
                // its version is 1.
                require(keysOf(json) == EncounterConsumeStore.keys)
                require(json.getInt("version") == 1)
                val requestId = json.getString("requestId")
                val targetUserId = json.getString("targetUserId")
                PendingEncounterConsume(requestId, targetUserId)
            }
            7 -> {
                val pending = p1 as PendingEncounterConsume
                // Both ids must fully match their patterns; a partial match yields false.
                PendingEncounterConsumeValidator.requestIdPattern.matches(pending.requestId) &&
                    PendingEncounterConsumeValidator.userIdPattern.matches(pending.targetUserId)
            }
            8 -> {
                (receiver as MainActivity).selectTab((p1 as Number).toInt())
                Unit
            }
            9 -> {
                // Trimmed id of at most 64 chars; empty when blank, "0" or containing whitespace/control chars
                val value = (p1 as String).trim().take(64)
                if (value.isNotEmpty() && value != "0" &&
                    value.none { it.isWhitespace() || Character.isISOControl(it) }
                ) {
                    value
                } else {
                    ""
                }
            }
            10 -> {
                val pending = p1 as PendingRecommendationSetting
                JSONObject().put("version", 1).put("requestId", pending.requestId)
                    .put("targetUserId", pending.targetUserId)
                    .put("dismissed", pending.dismissed)
                    .toString().toByteArray(Charsets.UTF_8)
            }
            11 -> {
                val json = JSONObject(String(p1 as ByteArray, Charsets.UTF_8))
                require(keysOf(json) == PendingRecommendationStore.KNOWN_KEYS)
                require(json.getInt("version") == 1)
                val requestId = json.getString("requestId")
                val targetUserId = json.getString("targetUserId")
                val dismissed = json.getBoolean("dismissed")
                PendingRecommendationSetting(requestId, targetUserId, dismissed)
            }
            12 -> {
                val pending = p1 as PendingRecommendationSetting
                RecommendationSettingValidator.requestIdPattern.matches(pending.requestId) &&
                    RecommendationSettingValidator.userIdPattern.matches(pending.targetUserId)
            }
            13 -> {
                val page = p1 as ProfilePhotoPage
                val activity = receiver as UserProfileActivity
                val profile = activity.profile
                // Nothing happens until a profile is loaded. With one, a page carrying a photo id
                // opens the viewer with the user and photo ids as extras; otherwise the avatar is
                // shown only if its URL is not blank.
                if (profile != null) {
                    val photoId = page.photoId
                    if (photoId != null) {
                        activity.startActivity(
                            Intent(activity, ProfilePhotoViewerActivity::class.java)
                                .putExtra("user_id", profile.id)
                                .putExtra("photo_id", photoId)
                        )
                    } else if (!activity.avatarUrl.isBlank()) {
                        activity.showAvatar()
                    }
                }
                Unit
            }
            // Four kinds share the same label lookup and differ only in how they were created.
            14, 15, 17, 18 -> LabelProvider.labelFor(p1 as String)
            // Known profile field keys map to fixed display strings; any other key is returned
            // unchanged.
            16 -> when (val field = p1 as String) {
                "emotion" -> "\u60c5\u611f\u72b6\u6001"
                "avatar" -> "\u5934\u50cf"
                "gender" -> "\u6027\u522b"
                "height" -> "\u8eab\u9ad8"
                "weight" -> "\u4f53\u91cd"
                "hometown" -> "\u5bb6\u4e61"
                "education" -> "\u5b66\u5386"
                "bio" -> "\u4e2a\u6027\u7b7e\u540d"
                "job" -> "\u804c\u4e1a"
                "birthday" -> "\u751f\u65e5"
                else -> field
            }
            19, 20, 21, 22 -> {
                (receiver as StorageManagementActivity).finishOperation(p1 as Boolean)
                Unit
            }
            23 -> {
                val pending = p1 as PendingRealtimeCallCreate
                // startedAtSeconds is written as a number and terminationRequested as a boolean,
                // which the kind 24 type checks expect.
                JSONObject().put("version", 1).put("requestId", pending.requestId)
                    .put("targetUserId", pending.targetUserId)
                    .put("mode", pending.mode)
                    .put("startedAtSeconds", pending.startedAtSeconds)
                    .put("terminationRequested", pending.terminationRequested)
                    .toString().toByteArray(Charsets.UTF_8)
            }
            24 -> {
                val json = JSONObject(String(p1 as ByteArray, Charsets.UTF_8))
                require(keysOf(json) == PendingRealtimeCallStore.payloadKeys)
                // Type checks run before the getters because getString would coerce a number into
                // a string; here a non-string requestId, targetUserId or mode is rejected.
                require(json.get("version") is Int && json.getInt("version") == 1)
                require(json.get("requestId") is String)
                require(json.get("targetUserId") is String)
                require(json.get("mode") is String)
                val startedAt = json.get("startedAtSeconds")
                // org.json parses an integer that fits in 32 bits as Int and a larger one as Long,
                // so both are accepted; a fractional value fails.
                require(startedAt is Int || startedAt is Long)
                require(json.get("terminationRequested") is Boolean)
                val requestId = json.getString("requestId")
                val targetUserId = json.getString("targetUserId")
                val mode = json.getString("mode")
                val startedAtSeconds = (startedAt as Number).toLong()
                val terminationRequested = json.getBoolean("terminationRequested")
                PendingRealtimeCallCreate(requestId, targetUserId, mode, startedAtSeconds, terminationRequested)
            }
            else -> CallIntentMatcher.valid(p1 as PendingRealtimeCallCreate)
        }
    }

    private class Target(val receiver: Any?, val owner: Class<*>, val name: String, val signature: String)

    companion object {
        /**
         * Kinds 7, 12, 14, 15, 17, 18 and 25 get their own metadata; every other unbound kind,
         * such as 4, reports the dynamic-dismiss validator.
         */
        private fun unboundTarget(kind: Int): Target = when (kind) {
            7 -> Target(
                PendingEncounterConsumeValidator,
                PendingEncounterConsumeValidator::class.java,
                "valid",
                "valid(Lcom/obdavio/qinghuan/main/PendingEncounterConsume;)Z"
            )
            12 -> Target(
                RecommendationSettingValidator,
                RecommendationSettingValidator::class.java,
                "valid",
                "valid(Lcom/obdavio/qinghuan/people/PendingRecommendationSetting;)Z"
            )
            14, 15, 17, 18 -> Target(
                LabelProvider,
                LabelProvider::class.java,
                "label",
                "label(Ljava/lang/String;)Ljava/lang/String;"
            )
            25 -> Target(
                CallIntentMatcher,
                CallIntentMatcher::class.java,
                "valid",
                "valid(Lcom/obdavio/qinghuan/call/PendingRealtimeCallCreate;)Z"
            )
            else -> Target(
                PendingDynamicDismissValidator,
                PendingDynamicDismissValidator::class.java,
                "valid",
                "valid(Lcom/obdavio/qinghuan/main/PendingDynamicDismiss;)Z"
            )
        }

        /**
         * Kinds 19 to 22 report finishOperation on the storage activity; every other bound kind
         * reports profileFieldLabel.
         */
        private fun boundTarget(receiver: Any?, kind: Int): Target = when (kind) {
            19, 20, 21, 22 -> Target(
                receiver,
                StorageManagementActivity::class.java,
                "finishOperation",
                "finishOperation(Z)V"
            )
            else -> Target(
                receiver,
                ProfileEditActivity::class.java,
                "profileFieldLabel",
                "profileFieldLabel(Ljava/lang/String;)Ljava/lang/String;"
            )
        }

        /**
         * Collects the payload's top-level keys so decoders can compare them with the expected
         * set.
         */
        private fun keysOf(json: JSONObject): Set<String> = json.keys().asSequence().toSet()
    }
}
