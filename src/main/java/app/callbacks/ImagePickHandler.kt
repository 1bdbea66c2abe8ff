/*
 * Handles image picks for the safety center evidence list. In mode 0 it merges picked URIs into
 * SafetyCenterActivity.evidenceUris, releases permissions for valid images that were cut off,
 * re-renders, and shows one toast. Any other mode acts as a filter predicate on a single Uri. The
 * activity owns the evidence list, the limit and isImageUri, so this class only computes the merge
 * and the messages.
 */
package app.callbacks

import android.net.Uri
import android.widget.Toast
import com.obdavio.qinghuan.safety.SafetyCenterActivity
import kotlin.jvm.functions.Function1

class ImagePickHandler(
    private val host: SafetyCenterActivity,
    private val mode: Int,
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        val activity = host
        when (mode) {
            0 -> {
                // Merge newly picked images with existing evidence,
                // deduplicate, and cap at the evidence limit (at most three).
                val localUris = input as List<Uri>

                if (localUris.isNotEmpty()) {
                    // If the view binding is gone, the picks are ignored and nothing is released
                    // or changed.
                    activity.binding ?: return Unit
                    val existing = activity.evidenceUris
                    // Validate MIME types — only accept images
                    val validImages: List<Uri> = localUris.filter(activity::isImageUri)
                    // Merge existing URIs + newly picked URIs, deduplicate, cap at max
                    val existingLocal = existing.map { it.toString() }
                    val newLocal = validImages.map { it.toString() }
                    // Example: existing [a, b], limit 3, picked [b, c, d] gives merged [a, b, c].
                    // Here d is cut off, and b is a duplicate of an existing entry.
                    val merged = (existingLocal + newLocal)
                        .distinct()
                        .take(activity.evidenceLimit.coerceIn(0, 3))
                    val kept = merged.map { Uri.parse(it) }

                    // Release grants for URIs that were dropped (neither kept nor already present)
                    val dropped = validImages.filter { uri ->
                        uri.toString() !in merged && uri.toString() !in existingLocal
                    }
                    // Only valid images that are cut off have their permission released. Non-image
                    // URIs are not released here.
                    for (uri in dropped) { activity.releaseUriPermission(uri) }

                    // Replace evidence list with merged result
                    activity.evidenceUris.clear()
                    activity.evidenceUris.addAll(kept)
                    // Changing the evidence resets the pending request, so a later submit builds a
                    // new one.
                    activity.resetRequest()
                    activity.renderEvidence()

                    // Provide clear feedback
                    val droppedInvalid = localUris.size - validImages.size
                    val addedCount = merged.count { it !in existingLocal }
                    val requestedCount = newLocal.distinct().count { it !in existingLocal }
                    // Continuing the example: addedCount is 1 (c) and requestedCount is 2 (c, d),
                    // so droppedOverLimit is 1 and the limit toast is shown.
                    val droppedOverLimit = (requestedCount - addedCount).coerceAtLeast(0)
                    // Only one toast is shown. A rejected non-image takes priority over hitting
                    // the limit.
                    if (droppedInvalid > 0) {
                        Toast.makeText(activity, "已忽略无法读取的非图片文件", Toast.LENGTH_SHORT).show()
                    } else if (droppedOverLimit > 0) {
                        Toast.makeText(
                            activity,
                            "最多只能添加 ${activity.evidenceLimit} 张截图",
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        Toast.makeText(
                            activity,
                            "已添加 ${activity.evidenceUris.size} 张截图，仅提交时上传到清欢平台",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    return Unit
                }
                return Unit
            }

            else -> {
                val uri = input as Uri
                val activity = host as SafetyCenterActivity
                // The result is negated, so this predicate returns true for URIs that are not
                // images.
                return !activity.isImageUri(uri)
            }
        }
    }
}
