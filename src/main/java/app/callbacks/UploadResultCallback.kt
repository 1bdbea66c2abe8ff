/*
 * Handles one step of a chained evidence upload. On success it checks the returned URL with
 * TrustedQinghuanUrlPolicy, caches it by source URI, appends it and has the activity upload the
 * image at the next index. An unsafe URL or a failure ends the chain through callback, with an
 * empty list and a message.
 */
package app.callbacks

import android.net.Uri
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.safety.SafetyCenterActivity

class UploadResultCallback(val trustedHost: String, val callback: (List<String>, String?) -> Unit, val imageIndex: Int, val activity: SafetyCenterActivity, val uri: Uri, val uploadedUrls: ArrayList<String>) : Function1<ApiResult<UploadResult>, Unit> {
    override fun invoke(result: ApiResult<UploadResult>) {
        var onDone = callback
        var index = imageIndex
        if (result is ApiResult.Success) {
            var upload = result.value as UploadResult
            var evidenceUrl = upload.fullUrl
            // Fall back to the plain URL when no full URL was returned
            if (evidenceUrl.isBlank()) {
                evidenceUrl = upload.url
            }
            if (!TrustedQinghuanUrlPolicy.isSafeEvidenceUrl(evidenceUrl, trustedHost)) {
                // index + 1 turns the zero-based index into the image number shown to the user, so
                // index 0 reports image 1.
                onDone.invoke(emptyList<String>(), "第 ${index + 1} 张截图上传结果缺少安全地址，未提交")
            } else {
                activity.evidenceUrlCache.put(uri.toString(), evidenceUrl)
                uploadedUrls.add(evidenceUrl)
                // Passing the next index and the same growing list continues the chain, and each
                // success adds one URL.
                activity.uploadEvidence(index + 1, uploadedUrls, onDone)
            }
        } else if (result is ApiResult.Failure) {
            val error = (result as ApiResult.Failure).error
            onDone.invoke(emptyList<String>(), "第 ${index + 1} 张截图上传失败：${error.userMessage}")
        }
    }
}
