/*
 * Handles the two replies that end a media upload on the social preferences screen: the upload
 * response and a re-read of the remote sollatix settings. Both modes drop the reply silently if
 * the activity is finishing, destroyed or out of session. Both report an error if the reply's
 * draft is no longer current. An accepted upload is written into the stored draft and passed to
 * submitUploadedMedia. A matching re-read goes to onUploadResult, while a mismatch is saved
 * locally and reported as unconfirmed.
 */
package app.settings

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.UploadResult
import com.obdavio.qinghuan.settings.SocialPreferencesActivity

/**
 * Mode 0 handles an upload response. Any other mode handles a re-read of the sollatix settings after
 * the media request.
 */
internal class UploadOrSollatixCallback(private val activity: SocialPreferencesActivity, private val draft: PendingMediaDraft, private val mediaType: String, private val mode: Int) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            0 -> {
                if (activity.isFinishing || activity.isDestroyed || !activity.isSessionValid()) return
                // A reply for a replaced draft is reported but never applied.
                if (!activity.isUploadCurrent(draft)) {
                    activity.onUploadError("本机草稿已变更，旧上传结果已忽略。")
                    return
                }
                when (result) {
                    is ApiResult.Success -> {
                        // Mode 0 expects an UploadResult here; any other value type throws
                        // ClassCastException.
                        val upload = result.value as UploadResult
                        // A type mismatch stops before anything is written.
                        if (upload.mediaType != mediaType) {
                            activity.onUploadError("服务器上传类型与本次草稿不一致，未提交审核。")
                            return
                        }
                        val store = activity.settingsStore()
                        val ownerUserId = activity.ownerUserId
                        val requestId = draft.requestId
                        val durationSeconds = upload.durationSeconds
                        var draftToSubmit: PendingMediaDraft? = null
                        // The stored draft must still carry this request ID; otherwise nothing is
                        // updated and the error below is shown.
                        val currentDraft = store.loadMediaDraft(ownerUserId, mediaType)?.takeIf { it.requestId == requestId }
                        if (currentDraft != null) {
                            val uploadedUrl = upload.url.trim()
                            // Only a /uploads/ path built from letters, digits and _./- passes. ..
                            // and // are rejected separately because the character class allows
                            // them. For example, /uploads/a/b.jpg passes, while /uploads/../x
                            // fails.
                            if (Regex("^/uploads/[A-Za-z0-9_./-]+$").matches(uploadedUrl) &&
                                !uploadedUrl.contains("..") &&
                                !uploadedUrl.contains("//")
                            ) {
                                // Images carry no duration; other media must have a valid one.
                                val duration = if (mediaType == "image") {
                                    // An image must report exactly 0 seconds; any other value
                                    // leaves duration null and rejects the upload.
                                    durationSeconds.takeIf { it == 0 }
                                } else {
                                    durationSeconds.takeIf { isValidMediaDuration(it) }
                                }
                                if (duration != null) {
                                    val updatedDraft = PendingMediaDraft(currentDraft.type, currentDraft.requestId, uploadedUrl, duration)
                                    // The draft is submitted only if the store accepted the
                                    // update.
                                    if (store.mediaDraftStore.update(ownerUserId) { updatedDraft }) {
                                        draftToSubmit = updatedDraft
                                    }
                                }
                            }
                        }
                        // draftToSubmit stays null after any failed check above, so every such
                        // case ends in this same error.
                        if (draftToSubmit == null) activity.onUploadError("上传回读与当前草稿不一致，未提交审核；请重新选择或录制。")
                        else activity.submitUploadedMedia(draftToSubmit)
                    }
                    is ApiResult.Failure -> activity.onUploadError(result.error.userMessage)
                }
            }
            else -> {
                if (activity.isFinishing || activity.isDestroyed || !activity.isSessionValid()) return
                if (!activity.isUploadCurrent(draft)) {
                    activity.onUploadError("本机草稿已变更，旧对账结果已忽略。")
                    return
                }
                when (result) {
                    is ApiResult.Success -> {
                        val settings = result.value as RemoteSollatixSettings
                        // A match is handled like a confirmed upload through onUploadResult.
                        if (SocialPreferencesActivity.isLatestMediaMatch(settings, draft)) activity.onUploadResult(settings, draft)
                        else {
                            // On a mismatch, the fresh settings still replace both the in-memory
                            // and the stored copy. The draft itself is left untouched for a retry.
                            activity.sollatixSettings = settings
                            activity.settingsStore().saveSollatixSettings(activity.ownerUserId, settings)
                            activity.onUploadError("$mediaType；平台暂未确认本次媒体请求，草稿和同一请求号已保留，可安全重试。")
                        }
                    }
                    is ApiResult.Failure -> activity.onUploadError("$mediaType；重新读取仍失败，结果未确认，草稿和同一请求号已保留。")
                }
            }
        }
    }
}
