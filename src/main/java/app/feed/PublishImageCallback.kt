package app.feed

import android.app.Activity
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import com.obdavio.qinghuan.main.DynamicPublishActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import app.glide.UriPermissions

/**
 * Kind 0 handles the URIs from the image picker; any other kind handles the publish result.
 */
class PublishImageCallback(
  private val activity: DynamicPublishActivity,
  private val kind: Int,
) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    when (kind) {
      0 -> {
        val uris = value as List<Uri>
        val uri = uris.firstOrNull() ?: return
        val nextIds = activity.mediaUris
        // The picked file counts as usable when its type is unknown or an image and at least one read succeeds.
        val readable = runCatching {
          val mime = activity.contentResolver.getType(uri).orEmpty()
          if (mime.isNotEmpty() && !mime.startsWith("image/")) {
            false
          } else {
            // A non-null result only needs the stream to open, so an empty file still passes:
            // read() returns -1, not null.
            activity.contentResolver.openInputStream(uri)?.use { it.read() } != null
          }
        }.getOrDefault(false)
        if (!readable) {
          UriPermissions.release(activity, uri)
          Toast.makeText(activity, "无法读取所选图片，请重新选择", Toast.LENGTH_SHORT).show()
          return
        }
        val before = nextIds.map(Uri::toString)
        val added = before + uri.toString()
        // At most three images are kept in the draft.
        val deduped = added.filterNot(String::isBlank).distinct().take(3)
        // True only when the picked URI was already in the draft.
        val duplicated = uri.toString() in before
        // A new URI missing after take(3) means the draft already held three images.
        val limitReached = !duplicated && uri.toString() !in deduped
        // The list is refilled in place, so the activity keeps the same list object.
        nextIds.clear()
        nextIds.addAll(deduped.map(Uri::parse))
        activity.renderSelectedImages()
        Toast.makeText(
          activity,
          if (duplicated) "这张照片已在草稿中" else if (limitReached) "最多只能添加三张照片" else "照片已添加",
          Toast.LENGTH_SHORT,
        ).show()
      }

      else -> {
        val result = value as ApiResult<*>
        // Publishing state and the button are reset before branching, so both outcomes re-enable
        // publishing.
        activity.isPublishing = false
        (activity.binding.publishButton as TextView).text = "发布"
        activity.updatePublishButton()
        when (result) {
          is ApiResult.Success<*> -> {
            // Clearing the id and signature makes the next publish start a new request.
            activity.publishRequestId = ""
            activity.publishRequestSignature = ""
            Toast.makeText(activity, "发布成功，内容已进入审核", Toast.LENGTH_LONG).show()
            MainFeedRefreshCoordinator.requestRefresh()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
          }

          is ApiResult.Failure -> {
            // Network and parsing failures keep the pending request so that a retry can reuse it.
            val recoverablePublishFailure = result.error is ApiFailure.Network || result.error is ApiFailure.Parsing
            if (!recoverablePublishFailure) {
              activity.publishRequestId = ""
              activity.publishRequestSignature = ""
            }
            Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
          }
        }
      }
    }
  }
}
