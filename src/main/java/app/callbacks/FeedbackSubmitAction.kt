/*
 * Runs one of four deferred actions, chosen by mode, with four untyped slots that are cast per
 * mode. Mode 0 checks the feedback form and starts submission. Mode 1 accepts a realtime call.
 * Mode 2 stores a pending call intent. Any other mode deletes a file and schedules work on a voice
 * media cache. The secondary constructor fixes mode 0 and places the content field in the first
 * slot, the contact field in the second, the reason ref in the third and the activity in the
 * fourth.
 */
package app.callbacks

import android.widget.EditText
import com.obdavio.qinghuan.network.RealtimeCall
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import app.bits.LongBitSet
import app.call2.CallIntentEntry
import app.call2.RealtimeCallController
import app.call2.RealtimeCallback
import app.call2.ObjectPool
import chat.cache.VoiceMediaCache
import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class FeedbackSubmitAction(
    private val mode: Int,
    private val contentField: Any?,
    private val contactField: Any?,
    private val categoryRef: Any?,
    private val host: Any?,
) : Function0<Unit> {
    // Feedback form submission
    constructor(
        contentInput: EditText,
        reasonRef: Ref.ObjectRef<String>,
        contactInput: EditText,
        activity: SafetyCenterActivity,
    ) : this(0, contentInput, contactInput, reasonRef, activity)

    override fun invoke() {
        when (mode) {
            0 -> {
                val contentInput = contentField as EditText
                val reasonRef = categoryRef as Ref.ObjectRef<String>
                val contactInput = contactField as EditText
                val activity = host as SafetyCenterActivity
                val content = contentInput.text.toString()
                // Text that contains contact details is rejected first, with a message that asks
                // for them in the contact field.
                if (SafetyCategories.containsContact(content)) {
                    contentInput.error = "请把手机号、邮箱或社交账号填写在下方联系方式输入框"
                    return
                }
                val reason = reasonRef.element
                // The reason must be a known feedback type, and the trimmed text, cut to 300
                // characters, must have at least 5 characters. For example, "  abc  " trims to 3
                // characters and is rejected. The cut only limits this check; longer text still
                // passes.
                if (reason !in SafetyCategories.feedbackTypes ||
                    content.trim().take(300).length < 5 ||
                    SafetyCategories.containsContact(content)
                ) {
                    contentInput.error = "请至少输入 5 个字的反馈内容"
                    return
                }
                val allowedChars = contactInput.text.toString().trim()
                // Contact text is trimmed and may be empty. It must be at most 80 characters and
                // contain no ISO control characters.
                if (allowedChars.length > 80 ||
                    allowedChars.any(Character::isISOControl)
                ) {
                    contactInput.error = "联系方式最多 80 个字，且不能包含控制字符"
                    return
                }
                // A reason that has no entry in feedbackCodes yields an empty code.
                val code = SafetyCategories.feedbackCodes[reasonRef.element].orEmpty()
                val requestId = activity.computeRequestId(
                    listOf(
                        "feedback",
                        code,
                        content.trim(),
                        allowedChars,
                        activity.evidenceUris.joinToString("|"),
                    ).joinToString("\u001f"),
                )
                // submitAll receives SafetyFeedbackSubmitter as the step that runs with the
                // uploaded image URLs or an upload error.
                activity.submitAll(
                    SafetyFeedbackSubmitter(
                        activity,
                        requestId,
                        code,
                        content.trim(),
                        allowedChars,
                    ),
                )
            }

            1 -> {
                val controller = contentField as RealtimeCallController
                val callId = contactField as String
                val call = categoryRef as RealtimeCall
                val callback = host as RealtimeCallback
                // The call is accepted with the room id of the RealtimeCall object, and the result
                // goes to the given callback.
                controller.apiClient.acceptRealtimeCall(
                    callId,
                    call.roomId,
                    callback,
                )
            }

            2 -> {
                val callId = contentField as String
                val call = contactField as RealtimeCall
                val bits = categoryRef as LongBitSet
                val handled = host as Ref.BooleanRef
                // Only the latest pending call is kept
                val pool = ObjectPool.pool
                // Clearing the pool before the put leaves exactly one stored entry, the latest
                // call.
                pool.clear()
                pool.put(callId, CallIntentEntry(call, bits))
                // Setting the shared flag tells the caller that the intent was stored.
                handled.element = true
            }

            else -> {
                val file = contentField as File
                val cache = contactField as VoiceMediaCache
                val voiceUrl = categoryRef as String
                val cacheKey = host as String
                // The file is deleted first, and the result of delete is ignored.
                file.delete()
                // Nothing is scheduled once the cache is closed. runCatching also swallows any
                // exception from execute, such as RejectedExecutionException from an executor that
                // has been shut down.
                if (!cache.closed.get()) {
                    runCatching {
                        cache.executor.execute(androidx.emoji2.text.l_2(cache, voiceUrl, cacheKey, 18))
                    }
                }
            }
        }
    }
}
