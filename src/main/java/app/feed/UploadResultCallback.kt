/*
 * Handles the upload result for one image in a chained upload. On success it records the URL for
 * uri in uploadedUrls, appends it to urls and continues with the next index. A blank URL or a
 * failure ends the chain: the completion gets an empty list and a message.
 */
package app.feed

import android.net.Uri
import com.obdavio.qinghuan.main.DynamicPublishActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.UploadResult

class UploadResultCallback(
  private val callback: ImageUploadCompletion,
  private val index: Int,
  private val activity: DynamicPublishActivity,
  private val uri: Uri,
  private val urls: ArrayList<String>,
) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    val pageSize = value as ApiResult<*>

    when (pageSize) {
      is ApiResult.Success<*> -> {
        val signal = pageSize.value as UploadResult
        val urlCollection = urls
        // Falls back to the full URL when the short one is blank.
        val itemUrl = signal.url.takeIf { it.isNotBlank() } ?: signal.fullUrl
        if (itemUrl.isBlank()) {
          // Messages use index + 1, so index 0 is reported as image 1.
          callback.invoke(emptyList(), "第 ${index + 1} 张图片上传结果无效")
        } else {
          activity.uploadedUrls[uri.toString()] = itemUrl
          urlCollection.add(itemUrl)
          activity.uploadImagesFrom(index + 1, urlCollection, callback)
        }
      }

      is ApiResult.Failure -> {
        callback.invoke(emptyList(), "第 ${index + 1} 张图片上传失败：${pageSize.error.userMessage}")
      }
    }
  }
}
