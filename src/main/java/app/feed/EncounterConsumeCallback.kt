/*
 * Handles the server's answer to an encounter consume request by updating the shared
 * EncounterController state and choosing what to render next. Failure, a denied consume and a
 * negative index each clear confirmingView and animating, reset the cards and render position 0
 * unless applyPendingResult takes over. An allowed result with a valid index either completes the
 * pending swipe or moves currentIndex. quotaStatus is written on every success, whether or not the
 * consume was allowed.
 */
package app.feed

import android.widget.Toast
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.EncounterConsumeResult

class EncounterConsumeCallback(
    val host: EncounterController,
    val replaceTarget: Boolean,
    val index: Int,
    val expectedIndex: Int,
    val fallbackIndex: Int,
) : (ApiResult<EncounterConsumeResult>) -> Unit {
    override fun invoke(result: ApiResult<EncounterConsumeResult>) {
        val activity = host.activity
        when (result) {
            is ApiResult.Failure -> {
                host.confirmingView = false
                host.animating = false
                host.resetCards(replaceTarget)
                if (!host.applyPendingResult()) host.render(0)
                // Looks up the stored entry for the current user; the retry note is appended only
                // when one exists, and no lookup happens when there is no user id.
                val request = host.encounterRepository.accountStore.getCurrentUserId()
                    ?.let(host.encounterRepository.quotaStore.storage::read)
                val note = if (request == null) "" else "；原目标与请求号已保留，请重试确认"
                Toast.makeText(activity, result.error.userMessage + note, Toast.LENGTH_LONG).show()
            }

            is ApiResult.Success -> {
                val consume = result.value
                host.quotaStatus = consume.quota
                host.quotaError = ""
                if (!consume.allowed) {
                    host.confirmingView = false
                    host.animating = false
                    host.resetCards(replaceTarget)
                    if (!host.applyPendingResult()) host.render(0)
                    host.showQuotaDialog()
                } else if (index >= 0) {
                    // With replaceTarget the index goes to completePendingSwipe, and animating is
                    // not cleared on this path.
                    if (replaceTarget) {
                        host.pendingIndex = index
                        host.completePendingSwipe()
                    } else {
                        host.confirmingView = false
                        host.currentIndex = index
                        if (!host.applyPendingResult()) {
                            // If the consumed index equals expectedIndex, rendering uses
                            // fallbackIndex, otherwise 1. For example, index 4 with expectedIndex
                            // 4 renders fallbackIndex, while index 5 renders 1.
                            host.render(if (index == expectedIndex) fallbackIndex else 1)
                        }
                    }
                } else {
                    host.confirmingView = false
                    host.animating = false
                    host.resetCards(replaceTarget)
                    if (!host.applyPendingResult()) host.render(0)
                    Toast.makeText(activity, "上次翻看已由平台确认，目标已不在当前推荐列表", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
