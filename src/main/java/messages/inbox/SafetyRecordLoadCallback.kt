/*
 * Merges resolved safety-report replies into the system notice list of MessageCenterActivity. A
 * result is dropped unless safetySlot completes requestId and expectedToken still equals
 * requestSeq. On success, safetyRecords is refilled with resolved records that have non-blank
 * replies. On the system notice tab, each reply then becomes a notice unless it is already
 * present, the notices are resorted, and totalCount is recomputed. A failure only clears
 * safetyLoading before the header is updated.
 */
package messages.inbox

import app.feed.MultiComparator
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteCenterMessage
import com.obdavio.qinghuan.network.SafetyRecordPage
import prefs.StringFormatter
import sorting.SortKeyComparator

class SafetyRecordLoadCallback(
    val activity: MessageCenterActivity,
    val requestId: Long,
    val expectedToken: Long,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        val recordsSnapshot = activity.safetyRecords
        if (!activity.safetySlot.complete(requestId)) return
        // A newer request bumps requestSeq, so a stale response stops here even after its slot
        // completed.
        if (expectedToken != activity.requestSeq) return
        activity.safetyLoading = false
        when (result) {
            is ApiResult.Success -> {
                recordsSnapshot.clear()
                recordsSnapshot += (result.value as SafetyRecordPage).records
                    .filter { record -> record.status == "resolved" && record.reply.isNotBlank() }
                    .sortedWith(SortKeyComparator(7))

                val notices = activity.messages
                if (activity.currentCategory == MessageCategory.SYSTEM && activity.currentTab == "notice") {
                    // Keys pair trimmed content with the trimmed time label, so a reply already
                    // shown as an ordinary notice with the same text and time is not added a
                    // second time.
                    val systemNoticeKeys = notices
                        .map { message -> message.content.trim() to message.timeLabel.trim() }
                        .toMutableSet()
                    for (record in recordsSnapshot) {
                        val reply = record.reply.trim()
                        val replyId = StringFormatter.concat("safety_reply:", record.id)
                        // Checking for an existing replyId keeps repeated loads from appending the
                        // same reply notice again.
                        if (reply.isBlank() || notices.any { message -> message.id == replyId }) continue
                        val equivalentKey = reply to record.createdAt.trim()
                        if (systemNoticeKeys.add(equivalentKey)) {
                            notices += RemoteCenterMessage(
                                replyId,
                                "notice",
                                StringFormatter.concat("\u4e3e\u62a5\u5904\u7406\u56de\u590d\uff1a", reply),
                                record.createdAt,
                                true,
                                null,
                                "",
                                "safety_report",
                                "",
                                "",
                            )
                        }
                    }
                    notices.sortWith(MultiComparator(SortKeyComparator(8), 2))
                    val systemTotal = activity.remoteTotal
                    // Counting from remoteTotal rather than totalCount keeps repeated runs from
                    // stacking. For example, remoteTotal 10 with 2 reply notices gives 12.
                    activity.totalCount = systemTotal + notices.count { message -> message.id.startsWith("safety_reply:") }
                }
            }
            is ApiResult.Failure -> Unit
        }
        activity.updateHeader()
    }
}
