/*
 * Applies a paged load result to MessageCenterActivity: kind 0 handles a close-friend page and any
 * other kind handles a message page. Both branches first complete requestId in messageSlot and
 * ignore the result if that returns false. On success, rows are merged by id into the activity's
 * list, cleared first when clearFirst is set, their people are cached, and totals, paging and
 * status fields are updated. Failures go to handleLoadError, and updateHeader runs after either
 * outcome.
 */
package messages.inbox

import sollatix.PersonCache
import com.obdavio.qinghuan.messages.MessageCenterActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.CloseFriendPage
import com.obdavio.qinghuan.network.MessagePage

class MessageLoadCallback(
    val activity: MessageCenterActivity,
    val requestId: Long,
    val clearFirst: Boolean,
    val kind: Int,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            0 -> {
                // A false return leaves syncing, the list and the header untouched.
                if (!activity.messageSlot.complete(requestId)) return
                activity.syncing = false
                when (result) {
                    is ApiResult.Success -> {
                        val page = result.value as CloseFriendPage
                        if (clearFirst) activity.closeFriends.clear()
                        val existing = activity.closeFriends.mapTo(mutableSetOf()) { record -> record.person.id }
                        // existing.add returns false for an id already seen, so only the first
                        // record per id survives, across the old list and within the page. For
                        // example, old ids {1,2} and page ids [2,3,3] append only 3.
                        activity.closeFriends += page.entries.filter { record -> existing.add(record.person.id) }
                        PersonCache.cachePeople(page.entries.map { record -> record.person })
                        activity.totalCount = page.total
                        // remoteTotal keeps the server count apart from totalCount, which
                        // SafetyRecordLoadCallback later raises by the number of merged reply
                        // notices.
                        activity.remoteTotal = page.total
                        activity.pageIndex = page.currentPage
                        activity.lastPage = page.lastPage
                        activity.loaded = true
                        activity.loadError = ""
                    }
                    is ApiResult.Failure -> activity.handleLoadError(result, clearFirst)
                }
                activity.updateHeader()
            }
            else -> {
                if (!activity.messageSlot.complete(requestId)) return
                activity.syncing = false
                when (result) {
                    is ApiResult.Success -> {
                        val page = result.value as MessagePage
                        if (clearFirst) activity.messages.clear()
                        val existingMessageIds = activity.messages.mapTo(mutableSetOf()) { msg -> msg.id }
                        // Same first-wins dedup by message id as the close-friend branch.
                        activity.messages += page.messages.filter { msg -> existingMessageIds.add(msg.id) }
                        PersonCache.cachePeople(page.messages.mapNotNull { message -> message.person })
                        activity.totalCount = page.total
                        activity.remoteTotal = page.total
                        page.unreadCount
                        activity.pageIndex = page.currentPage
                        activity.lastPage = page.lastPage
                        activity.loaded = true
                        activity.loadError = ""
                        // Only the system notice tab chains the safety-record load, which merges
                        // replies into the list just filled.
                        if (activity.currentCategory == MessageCategory.SYSTEM && activity.currentTab == "notice") {
                            activity.loadSafetyRecords(clearFirst)
                        }
                    }
                    is ApiResult.Failure -> activity.handleLoadError(result, clearFirst)
                }
                activity.updateHeader()
            }
        }
    }
}
