/*
 * Implements a two-argument callback that switches on kind. Kind 0 receives the image upload
 * outcome for the publish screen and either restores the button or sends the post. Other kinds
 * store one context element into an array.
 */
package app.feed

import android.widget.TextView
import android.widget.Toast
import com.obdavio.qinghuan.main.DynamicPublishActivity
import java.io.Serializable
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class PublishResultCallback(
    val owner: Any,
    val payload: Serializable,
    val kind: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(
        first: Any?,
        second: Any?
    ): Any? {
        when (kind) {
            0 -> {
        val activity = owner as DynamicPublishActivity
        val text = payload as String
        val imageUrls = first as List<String>
        val error = second as String?
        if (error != null) {
            activity.uploading = false
            (activity.binding.publishButton as TextView).text = "发布"
            activity.updatePublishState()
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        } else {
            (activity.binding.publishButton as TextView).text = "发布中…"
            // For example, text hi with URLs a and b gives hi, U+0000, a, U+0001, b. Any change to
            // the text, the URL list or the URL order gives a different key and so a fresh UUID.
            val submissionKey = "$text\u0000${imageUrls.joinToString("\u0001")}"
            // The same submission reuses its earlier idempotency key.
            val idempotencyKey =
                if (submissionKey == activity.pendingText && activity.content.isNotBlank()) {
                    activity.content
                } else {
                    UUID.randomUUID().toString().lowercase(Locale.ROOT).also {
                        activity.content = it
                        activity.pendingText = submissionKey
                    }
                }
            activity.apiClient.value.publishDynamic(
                idempotencyKey,
                text,
                imageUrls,
                PublishActivityCallback(activity, 1)
            )
        }
            }
            // The stdlib's CombinedContext serialisation step (internal there): the element goes
            // into the next slot of the array.
            else -> {
                val index = payload as Ref.IntRef
                (owner as Array<CoroutineContext>)[index.element++] = second as CoroutineContext.Element
                return first as Unit
            }
        }
        return Unit
    }
}
