/*
 * Feeds asynchronous results into an AlbumActivity, choosing the branch by kind. Kind 1 takes
 * picked image URIs, keeps those that open as readable images, trims them to the album's free
 * slots and starts the upload chain at index 0. Kind 0 handles a photo deletion result and any
 * other kind handles a cover update result. Both of those clear deleting, show a toast and call
 * syncIfStarted on success or failure alike. Every picked URI that is not uploaded is passed to
 * PickedMediaUtils.deletePickedFile.
 */
package app.profile

import android.net.Uri
import android.widget.Toast
import app.glide.PickedMediaUtils
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.profile.AlbumActivity

/** kind 0 handles a photo deletion result, kind 1 picked photos, otherwise a cover update result. */
class AlbumResultHandler(
    val activity: AlbumActivity,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            1 -> with(activity) {
                val picked = value as List<Uri>
                if (picked.isEmpty()) return
                val readableUris = ArrayList<Uri>()
                val rejectedUris = ArrayList<Uri>()
                picked.forEach { uri ->
                    val readable = runCatching {
                        // A missing MIME type becomes empty and is not rejected; such a URI is
                        // judged only by whether its stream opens, and any exception inside
                        // runCatching marks it rejected.
                        val type = contentResolver.getType(uri).orEmpty()
                        if (type.isNotEmpty() && !type.contains("image/")) {
                            false
                        } else {
                            // The comparison only checks that openInputStream returned a stream; a
                            // read result of -1 still counts as readable.
                            contentResolver.openInputStream(uri)?.use { input -> input.read() } != null
                        }
                    }.getOrDefault(false)
                    if (readable) readableUris.add(uri) else rejectedUris.add(uri)
                }
                val (validatedUris, _) = readableUris to rejectedUris
                rejectedUris.forEach { uri -> PickedMediaUtils.deletePickedFile(this, uri) }
                // The album holds at most 9 photos; picks beyond that are released.
                val allowed = (9 - photos.size.coerceAtLeast(0)).coerceAtLeast(0)
                // Duplicates are removed first, and the first allowed URIs keep pick order: 5
                // distinct readable picks with allowed 2 keep the first two.
                val selected = validatedUris.distinct().take(allowed.coerceAtMost(validatedUris.distinct().size.coerceAtLeast(0)))
                // In that example the remaining three distinct files are released here.
                validatedUris.distinct().drop(selected.size).forEach { uri -> PickedMediaUtils.deletePickedFile(this, uri) }
                if (selected.isEmpty()) {
                    Toast.makeText(this, "未找到可读取的图片", Toast.LENGTH_SHORT).show()
                    return
                }
                // The status is set before renderPhotos so the first frame already shows 0 of N;
                // uploadPhotos then starts at index 0 with an empty URL list and zero failures.
                uploading = true
                syncError = ""
                uploadStatus = "正在上传 0/${selected.size}…"
                renderPhotos()
                uploadPhotos(selected, 0, ArrayList(), 0)
            }
            0 -> with(activity) {
                val result = value as ApiResult<Unit>
                deleting = false
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(this, "照片已从清欢平台删除", Toast.LENGTH_SHORT).show()
                        syncIfStarted()
                    }
                    is ApiResult.Failure -> {
                        Toast.makeText(this@with, "${result.error.userMessage}，正在重新确认相册状态", Toast.LENGTH_LONG).show()
                        syncIfStarted()
                    }
                }
            }
            else -> with(activity) {
                val result = value as ApiResult<Unit>
                deleting = false
                when (result) {
                    is ApiResult.Success -> {
                        Toast.makeText(this, "主页封面已更新", Toast.LENGTH_SHORT).show()
                        syncIfStarted()
                    }
                    is ApiResult.Failure -> {
                        Toast.makeText(this@with, "${result.error.userMessage}，正在重新确认相册状态", Toast.LENGTH_LONG).show()
                        syncIfStarted()
                    }
                }
            }
        }
    }
}
