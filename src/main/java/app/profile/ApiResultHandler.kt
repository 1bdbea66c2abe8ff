/*
 * Routes one callback by kind: kinds 0 to 4 apply an ApiResult to the album, profile edit, photo
 * viewer, safety report and coin log screens, and any other kind runs an UPDATE on the media cache
 * index. Each screen branch casts target to its owner and calls complete(stamp) on that owner's
 * request slot, dropping the result on false, then changes the owner's fields and redraws it. In
 * the last branch target is the owner hash, p1 the connection and stamp the cutoff time.
 */
package app.profile

import app.callbacks.RecordDeleteListener
import app.callbacks.SafetyEventController
import app.qinghuan.share.ShareHelper
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.assets.CoinDetailActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AssetLogPage
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.PhotoPage
import com.obdavio.qinghuan.network.SafetyEventPage
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity

/**
 * 按 [kind] 分发的回调：0–4 处理各页面的接口结果，其余情况更新媒体缓存索引。
 */
class ApiResultHandler(@JvmField val target: Any, @JvmField val stamp: Long, @JvmField val kind: Int) : (Any?) -> Any? {
    /**
     * Casts depend on kind, so a target or argument of the wrong type throws ClassCastException;
     * screen branches return Unit, the cache branch returns what changeCount returns.
     */
    override operator fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> with(target as AlbumActivity) {
                val result = p1 as ApiResult<PhotoPage>
                // A rejected stamp returns before syncing is cleared, so a late response leaves
                // the screen untouched.
                if (!requestSlot.complete(stamp)) return Unit
                syncing = false
                when (result) {
                    is ApiResult.Success -> {
                        photos.clear()
                        val seen = mutableSetOf<String>()
                        // Keeps the first photo for each id, then at most 9; ids a, b, a, c give
                        // a, b, c.
                        photos.addAll(result.value.photos.filter { seen.add(it.id) }.take(9))
                        canUpload = true
                        syncError = ""
                    }
                    is ApiResult.Failure -> {
                        syncError = result.error.userMessage
                        // Photos already shown stay; uploading is turned off only when the list is
                        // empty.
                        if (photos.isEmpty()) canUpload = false
                    }
                }
                renderPhotos()
                Unit
            }
            1 -> with(target as ProfileEditActivity) {
                val result = p1 as ApiResult<AuthUser>
                if (!profileRequestSlot.complete(stamp)) return Unit
                when (result) {
                    is ApiResult.Success -> {
                        // The store is saved before bindProfile, which then binds
                        // store.loadProfile() rather than result.value.
                        store.saveIfCurrent(result.value)
                        ShareHelper.syncAvatarReviewStatus(this, result.value)
                        authStore.updateUser(result.value)
                        if (saving) {
                            avatarController?.refreshAvatar()
                        } else {
                            bindProfile(store.loadProfile())
                        }
                    }
                    is ApiResult.Failure -> {
                        // Only Unauthorized failures lead anywhere; other failures change nothing
                        // here.
                        if (result.error is ApiFailure.Unauthorized) {
                            redirectToLogin(result.error.userMessage)
                        }
                    }
                }
                Unit
            }
            2 -> with(target as ProfilePhotoViewerActivity) {
                val result = p1 as ApiResult<PhotoPage>
                if (!requestSlot.complete(stamp)) return Unit
                loading = false
                when (result) {
                    is ApiResult.Success -> {
                        // Remembers the photo shown now, or the photoId extra if there is none, so
                        // the viewer stays on it after the list is replaced.
                        val fallbackId = photos.getOrNull(currentIndex)?.id.orEmpty().ifBlank { photoId }
                        photos.clear()
                        val seen = mutableSetOf<String>()
                        // Only approved photos, deduplicated by id, are shown.
                        photos.addAll(result.value.photos.filter { it.reviewStatus == "approved" && seen.add(it.id) })
                        // If the remembered id is now at index 1, the viewer shows index 1; if it
                        // is gone, index 0.
                        currentIndex = photos.indexOfFirst { it.id == fallbackId }.takeIf { it >= 0 } ?: 0
                        errorMessage = ""
                    }
                    is ApiResult.Failure -> errorMessage = result.error.userMessage
                }
                refreshUi()
                Unit
            }
            3 -> with(target as SafetyEventController) {
                val result = p1 as ApiResult<SafetyEventPage>
                // submitting is cleared even when the stamp is rejected, since the check comes
                // after it.
                val complete = reportSlot.complete(stamp)
                submitting = false
                if (!complete || !timeoutScheduled) return Unit
                // Takes the first unread event whose id is not yet in eventIds; a failure or no
                // such event ends here.
                val event = (result as? ApiResult.Success)?.value?.events
                    ?.firstOrNull { !it.read && it.eventId !in eventIds }
                    ?: return Unit
                // The id is recorded before the dialog check, so an event skipped while another
                // dialog shows is not offered again.
                eventIds.add(event.eventId)
                if (!timeoutScheduled || dialog?.isShowing == true) {
                    return Unit
                }
                // Only the type report_revoked picks the revoke title and fallback text; every
                // other type uses the new report wording.
                val revoked = event.eventType == "report_revoked"
                val title = if (revoked) "举报撤销通知" else "收到举报通知"
                val message = event.summary.ifBlank {
                    if (revoked) "一条与你相关的举报已由举报人撤销。" else "你收到一条新的举报记录。"
                }
                // The details button passes kind 1 and the dismiss button kind 0 to
                // RecordDeleteListener; keeping the dialog lets the isShowing check see it.
                dialog = StyledDialog(
                    activity,
                    DialogSpec(
                        title,
                        message,
                        null,
                        null,
                        -1,
                        null,
                        "查看详情",
                        RecordDeleteListener(this, event, 1),
                        "知道了",
                        RecordDeleteListener(this, event, 0),
                        false,
                        false,
                        null,
                    ),
                ).also { it.show() }
                Unit
            }
            4 -> with(target as CoinDetailActivity) {
                val result = p1 as ApiResult<AssetLogPage>
                if (!requestSlot.complete(stamp)) return Unit
                loading = false
                when (result) {
                    is ApiResult.Success -> {
                        // Appends only entries whose id is not already in logs, so a page that is
                        // loaded again adds no duplicates.
                        logs.addAll(result.value.entries.filter { item -> logs.none { it.id == item.id } })
                        // Both counters take page numbers from the response.
                        loadedCount = result.value.currentPage
                        totalCount = result.value.lastPage
                    }
                    is ApiResult.Failure -> errorMessage = result.error.userMessage
                }
                renderList()
                Unit
            }
            else -> {
                val hash = target as String
                val connection = p1 as sqldriver.SqlConnection
                // 将该 ownerHash 下最后访问早于 stamp 的在用条目标记为未使用
                val statement = connection.prepare("\n        UPDATE media_cache_index\n        SET inUse = 0\n        WHERE ownerHash = ? AND inUse = 1 AND lastAccessedAt < ?\n        ")
                // Placeholders are bound by 1-based index, and finally closes the statement even
                // when binding or step throws.
                try {
                    statement.bindText(1, hash)
                    statement.bindLong(2, stamp)
                    statement.step()
                    // This value is what invoke returns for the cache branch.
                    sqlhelper.CallMatcher.changeCount(connection)
                } finally {
                    statement.close()
                }
            }
        }
    }
}
